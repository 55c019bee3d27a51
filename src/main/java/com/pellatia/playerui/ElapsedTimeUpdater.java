/*
 * Runs on a background thread that polls the streaming video player once a second and posts what 1
 * messages to its handler with the current position in arg1. The inner loop lasts while a media
 * player exists, playing is set and the last position is below the track's total; when it ends
 * with the played flag at -1, handleTrackEnd runs and a zero position is posted. The outer loop
 * repeats until stopped is set.
 */
package com.pellatia.playerui;

import android.os.Message;


final class ElapsedTimeUpdater
  implements Runnable
{
  private StreamingVideoMediaPlayer player;

  ElapsedTimeUpdater(StreamingVideoMediaPlayer streamingVideoMediaPlayer)
  {
    this.player = streamingVideoMediaPlayer;
  }

  @Override
  public final void run()
  {
    while (!this.player.stopped)
    {
      // Both counters restart each time the inner loop is entered.
      int ticks = 0;
      int elapsed = 0;
      while (this.player.mediaPlayer != null && elapsed < StreamingVideoMediaPlayer.trackInfo.m_iTotalTime && this.player.playing)
      {
        try
        {
          Thread.sleep(1000L);
          if (this.player.mediaPlayer.isPlaying())
          {
            elapsed = this.player.mediaPlayer.getCurrentPosition();
            Message message = Message.obtain(this.player.handler, 1, elapsed, 0);
            this.player.handler.sendMessage(message);
          }
          // every sixth tick while playing, post message 0 to the player
          if (this.player.controlsVisible && StreamingVideoMediaPlayer.trackInfo.m_iIsPlayed == 1)
          {
            if (ticks == 5)
            {
              Message message = Message.obtain(this.player.handler, 0);
              this.player.handler.sendMessage(message);
              // Setting -1 and then incrementing lands on 0, so counts 0 through 5 span six passes
              // between messages.
              ticks = -1;
            }
            ticks++;
          }
        }
        catch (InterruptedException e)
        {
        }
        catch (Exception e)
        {
        }
      }
      if (StreamingVideoMediaPlayer.trackInfo.m_iIsPlayed == -1)
      {
        StreamingVideoMediaPlayer.handleTrackEnd(this.player);
        Message message = Message.obtain(this.player.handler, 1, 0, 0);
        this.player.handler.sendMessage(message);
      }
    }
  }
}
