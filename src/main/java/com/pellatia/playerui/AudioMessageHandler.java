/*
 * Dispatches replies from the playback service on the audio player's thread, keeping the shared
 * trackInfo, the seek bar and the player flags ready, registered and playedCount in step. Message
 * what 4 starts playback on first registration and what 5 closes the activity; anything else is
 * routed by the integer "msg" in its data bundle. Command 33, which sets the elapsed time, and
 * command 32 zero playedCount, while each command 0 increments it, so playedCount counts command 0
 * reports in a row with no elapsed-time update between them.
 */
package com.pellatia.playerui;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.Toast;

import com.pellatia.wp.R;

final class AudioMessageHandler extends Handler
{
  private AudioMediaPlayer ui;

  AudioMessageHandler(AudioMediaPlayer audioMediaPlayer)
  {
    this.ui = audioMediaPlayer;
  }

  @Override
  public final void handleMessage(Message message)
  {
    // A what 4 that arrives once registered is already set does not return here; it falls through
    // and is dispatched by its "msg" value like any other message.
    if (message.what == 4)
    {
      if (!this.ui.registered)
      {
        this.ui.registered = true;
        this.ui.startPlayback();
        return;
      }
    }
    else if (message.what == 5)
    {
      Toast.makeText(this.ui, "Failed to communicate with Acme Media Engine.", Toast.LENGTH_SHORT).show();
      this.ui.finish();
      return;
    }
    // Bundle.getInt returns 0 when "msg" is absent, so such a message is handled as command 0.
    int command = message.getData().getInt("msg");
    if (command == 33)
    {
      AudioMediaPlayer.trackInfo.m_iElapsedTime = message.getData().getInt("elapseTime");
      // Clamps to the track length, e.g. an elapsed time of 125000 against a total of 120000 shows
      // 120000.
      if (AudioMediaPlayer.trackInfo.m_iElapsedTime > AudioMediaPlayer.trackInfo.m_iTotalTime)
      {
        AudioMediaPlayer.trackInfo.m_iElapsedTime = AudioMediaPlayer.trackInfo.m_iTotalTime;
      }
      this.ui.seekBar.setProgress(AudioMediaPlayer.trackInfo.m_iElapsedTime);
      // Any elapsed-time report breaks the run of consecutive command 0 reports counted below.
      this.ui.playedCount = 0;
    }
    else if (command == 2)
    {
      Toast.makeText(this.ui, "AMP::TRACK_PLAYED Recieved.", Toast.LENGTH_LONG).show();
    }
    else if (command == 3)
    {
      int trackId = message.getData().getInt("lptTrackId");
      boolean stopTrack = message.getData().getBoolean("StopTrack");
      if (stopTrack)
        AudioMediaPlayer.trackInfo.m_iIsPlayed = -1;
      AudioMediaPlayer.trackInfo.m_iTrackId = trackId;
      AudioMediaPlayer.trackInfo.m_iElapsedTime = 0;
      this.ui.seekBar.setProgress(AudioMediaPlayer.trackInfo.m_iElapsedTime);
      // Runs after the id and elapsed time are reset and before refreshDisplay, so the track-info
      // call works on the new id and the display follows it.
      this.ui.commandFramework.Pellatia_Command_GetTrackInfo(AudioMediaPlayer.trackInfo.m_iTrackId, AudioMediaPlayer.trackInfo);
      this.ui.refreshDisplay();
      // Continues with command 10 only when no stop was requested and the flag reads 1; a stop
      // request always lands in the else branch, which shows the play icon, sets ready and sends
      // command 12.
      if (!stopTrack && AudioMediaPlayer.trackInfo.m_iIsPlayed == 1)
      {
        this.ui.sendMessage(10, trackId);
      }
      else
      {
        AudioMediaPlayer.trackInfo.m_iIsPlayed = -1;
        this.ui.ready = true;
        ((ImageButton)this.ui.findViewById(R.id.play)).setImageResource(R.drawable.play_button);
        this.ui.sendMessage(12, 0);
      }
    }
    else if (command == 0)
    {
      this.ui.ready = true;
      // Storage is checked first: without mounted external storage the player sends message 2 to
      // unregister, unbinds, clears its flags and closes, whatever the error code.
      if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
      {
        Toast.makeText(this.ui, "Sdcard Is not Mounted", Toast.LENGTH_SHORT).show();
        if (this.ui.prefs.getBoolean("Playstate", false))
          ((ImageButton)this.ui.findViewById(R.id.play)).setImageResource(R.drawable.play_button);
        if (this.ui.serviceBound)
        {
          if (this.ui.serviceMessenger != null)
          {
            try
            {
              Message unregister = Message.obtain(null, 2);
              unregister.replyTo = this.ui.replyMessenger;
              this.ui.serviceMessenger.send(unregister);
            }
            catch (RemoteException e)
            {
            }
          }
          this.ui.unbindService(this.ui.serviceConnection);
          this.ui.serviceBound = false;
          this.ui.registered = false;
        }
        this.ui.finish();
      }
      else
      {
        // Error code 100 repeats the storage check and, with storage mounted, only resets the play
        // icon before the report is counted.
        if (message.getData().getInt("ErrorCode") == 100)
        {
          if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
          {
            Toast.makeText(this.ui, "Sdcard Is not Mounted", Toast.LENGTH_SHORT).show();
            if (this.ui.serviceBound)
            {
              if (this.ui.serviceMessenger != null)
              {
                try
                {
                  Message unregister = Message.obtain(null, 2);
                  unregister.replyTo = this.ui.replyMessenger;
                  this.ui.serviceMessenger.send(unregister);
                }
                catch (RemoteException e)
                {
                }
              }
              this.ui.unbindService(this.ui.serviceConnection);
              this.ui.serviceBound = false;
              this.ui.registered = false;
            }
            this.ui.finish();
            return;
          }
          ((ImageButton)this.ui.findViewById(R.id.play)).setImageResource(R.drawable.play_button);
        }
        this.ui.playedCount = this.ui.playedCount + 1;
        String extra = this.ui.getIntent().getStringExtra(this.ui.extraKey);
        int trackCount = this.ui.commandFramework.Pellatia_Command_GetTrackCount(this.ui.playlistId, extra);
        // Example: with three tracks and repeat mode 1 or 2, the third command 0 in a row makes
        // playedCount 3 equal to the count, so the player goes idle and backs out; with fewer
        // reports or any other repeat mode it moves on with sendControl(1, 0).
        if ((trackCount == this.ui.playedCount) && ((this.ui.repeatButtonHelper.getRepeatMode() == 1) || (this.ui.repeatButtonHelper.getRepeatMode() == 2)))
        {
          Toast.makeText(this.ui, "No more playable tracks. Player is going to audio track list", Toast.LENGTH_SHORT).show();
          AudioMediaPlayer.trackInfo.m_iIsPlayed = -1;
          this.ui.ready = true;
          this.ui.playedCount = 0;
          this.ui.sendMessage(12, 0);
          // simulate a Back key press to leave the player
          this.ui.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
          this.ui.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        else
        {
          this.ui.sendControl(1, 0);
          this.ui.resetSeek();
        }
      }
    }
    else if (command == 30)
    {
      this.ui.seekTo(message.getData().getInt("Time"));
    }
    else if (command == 31)
    {
      this.ui.startPreparedTrack();
      this.ui.ready = true;
    }
    else if (command == 32)
    {
      // Clearing ready makes the play button, the long press and seek-bar releases do nothing
      // until a later reply sets ready again.
      this.ui.ready = false;
      this.ui.resetSeek();
      this.ui.playedCount = 0;
    }
    else if (command == 34)
    {
      this.ui.ready = true;
    }
  }
}
