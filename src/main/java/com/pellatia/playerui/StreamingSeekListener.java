/*
 * Ties the video player's seek bar to playback: every callback stores the bar on the player, each
 * progress change updates the shared elapsed time and its label, and releasing the thumb seeks the
 * media player to the bar's position.
 */
package com.pellatia.playerui;

import android.widget.SeekBar;

final class StreamingSeekListener
  implements SeekBar.OnSeekBarChangeListener
{
  private StreamingVideoMediaPlayer player;

  StreamingSeekListener(StreamingVideoMediaPlayer streamingVideoMediaPlayer)
  {
    this.player = streamingVideoMediaPlayer;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    this.player.seekBar = seekBar;
    StreamingVideoMediaPlayer.trackInfo.m_iElapsedTime = progress;
    String text = StreamingVideoMediaPlayer.trackInfo.getElapsedTimeText();
    this.player.elapsedTimeText.setText(text);
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar)
  {
    this.player.seekBar = seekBar;
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar)
  {
    this.player.seekBar = seekBar;
    // The seek is skipped until isPrepared is set, so a drag made earlier only moves the bar and
    // the label.
    if (this.player.isPrepared)
      this.player.mediaPlayer.seekTo(seekBar.getProgress());
  }
}
