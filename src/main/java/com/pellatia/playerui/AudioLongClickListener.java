/*
 * Turns a long press into changeSeekSpeed(-1) plus command 13 carrying the elapsed time plus one,
 * but only while the player is ready and the track's played flag is not -1.
 */
package com.pellatia.playerui;

import android.view.View;


final class AudioLongClickListener
  implements View.OnLongClickListener
{
  private AudioMediaPlayer ui;

  AudioLongClickListener(AudioMediaPlayer audioMediaPlayer)
  {
    this.ui = audioMediaPlayer;
  }

  @Override
  public final boolean onLongClick(View view)
  {
    boolean handled = false;
    if (this.ui.ready)
    {
      if (AudioMediaPlayer.trackInfo.m_iIsPlayed != -1)
      {
        this.ui.changeSeekSpeed(-1);
        this.ui.sendMessage(13, AudioMediaPlayer.trackInfo.m_iElapsedTime + 1);
        handled = true;
      }
    }
    // Returning true consumes the press so no plain click follows.
    return handled;
  }
}
