/*
 * Keeps the elapsed-time label in step with the audio seek bar and, once the user lets go of the
 * thumb, sends the chosen position to the service through command 13.
 */
package com.pellatia.playerui;

import android.widget.SeekBar;
import android.widget.Toast;

import com.pellatia.utils.CCommandFramework;
import com.pellatia.wp.R;

final class AudioSeekBarListener
  implements SeekBar.OnSeekBarChangeListener
{
  private AudioMediaPlayer ui;

  AudioSeekBarListener(AudioMediaPlayer audioMediaPlayer)
  {
    this.ui = audioMediaPlayer;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    if (fromUser)
    {
      // A drag by the user calls resetSeek, while changes made in code only update the label.
      this.ui.resetSeek();
    }
    AudioMediaPlayer.trackInfo.m_iElapsedTime = progress;
    String text = AudioMediaPlayer.trackInfo.getElapsedTimeText();
    this.ui.elapsedTimeText.setText(text);
    // With the library flag set, any position past 20000 shows the playback-limitation message and
    // calls resetSeek; dragging to 20001 triggers it, 20000 does not.
    if ((CCommandFramework.isLibraryLoaded) && (progress > 20000))
    {
      Toast.makeText(this.ui, R.string.strPlaybackLimitation, Toast.LENGTH_LONG).show();
      this.ui.resetSeek();
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar)
  {
    // A seek is sent only while ready; otherwise the bar snaps back to 0 and a toast is shown.
    if (this.ui.ready)
    {
      int progress = seekBar.getProgress();
      this.ui.sendMessage(13, progress);
      this.ui.seekBar.setProgress(progress);
      this.ui.resetSeek();
      return;
    }
    this.ui.seekBar.setProgress(0);
    Toast.makeText(this.ui, "Player Is in ready state seek is not allowed", Toast.LENGTH_SHORT).show();
  }
}
