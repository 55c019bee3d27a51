package com.pellatia.playerui;

import android.telephony.PhoneStateListener;

final class AudioCallStateListener extends PhoneStateListener
{
  private AudioMediaPlayer player;

  AudioCallStateListener(AudioMediaPlayer audioMediaPlayer)
  {
    this.player = audioMediaPlayer;
  }

  @Override
  public final void onCallStateChanged(int state, String incomingNumber)
  {
    switch (state)
    {
    case 0:
      this.player.callState = "Idle";
      break;
    case 1:
      this.player.callState = "Ringing";
      break;
    case 2:
      this.player.callState = "Off Hook";
      break;
    default:
      break;
    }
  }
}
