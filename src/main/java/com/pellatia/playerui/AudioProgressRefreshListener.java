/*
 * On a click, copies the seek bar's position into the shared trackInfo's elapsed time and shows
 * that time, formatted by getElapsedTimeText, in the elapsed-time label.
 */
package com.pellatia.playerui;

import android.view.View;

final class AudioProgressRefreshListener
  implements View.OnClickListener
{
  private AudioMediaPlayer ui;

  AudioProgressRefreshListener(AudioMediaPlayer audioMediaPlayer)
  {
    this.ui = audioMediaPlayer;
  }

  @Override
  public final void onClick(View view)
  {
    AudioMediaPlayer.trackInfo.m_iElapsedTime = this.ui.seekBar.getProgress();
    String text = AudioMediaPlayer.trackInfo.getElapsedTimeText();
    this.ui.elapsedTimeText.setText(text);
  }
}
