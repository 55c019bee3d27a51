/*
 * Links the audio player to the bound playback service: on connect it wraps the binder in a
 * Messenger stored on the player and sends message 1 whose replyTo is the player's replyMessenger,
 * so the service's replies reach the player.
 */
package com.pellatia.playerui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;


final class AudioServiceConnection
  implements ServiceConnection
{
  private AudioMediaPlayer player;

  AudioServiceConnection(AudioMediaPlayer audioMediaPlayer)
  {
    this.player = audioMediaPlayer;
  }

  @Override
  public final void onServiceConnected(ComponentName name, IBinder binder)
  {
    this.player.serviceMessenger = new Messenger(binder);
    try
    {
      Message message = Message.obtain(null, 1);
      message.replyTo = this.player.replyMessenger;
      this.player.serviceMessenger.send(message);
    }
    catch (RemoteException e)
    {
    }
  }

  @Override
  public final void onServiceDisconnected(ComponentName name)
  {
    // With the messenger nulled, the unregister step in the message handler skips its send once
    // the service is gone.
    this.player.serviceMessenger = null;
  }
}
