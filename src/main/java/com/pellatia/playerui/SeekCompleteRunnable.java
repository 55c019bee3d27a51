/*
 * Runs on the player's seekExecutor: waits one refresh period, pushes the shared elapsed time to
 * the seek bar, shuts the executor down and clears the field, then sends command 13 with that
 * time.
 */
package com.pellatia.playerui;


final class SeekCompleteRunnable
  implements Runnable
{
  private AudioMediaPlayer ui;

  public SeekCompleteRunnable(AudioMediaPlayer audioMediaPlayer)
  {
    this.ui = audioMediaPlayer;
  }

  @Override
  public final void run()
  {
    try
    {
      // The wait is 1000 / refreshRate milliseconds in integer math, e.g. 250 for a rate of 4;
      // refreshRate must be nonzero.
      Thread.sleep(1000 / this.ui.refreshRate);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    this.ui.seekBar.setProgress(AudioMediaPlayer.trackInfo.m_iElapsedTime);
    this.ui.seekExecutor.shutdown();
    this.ui.seekExecutor = null;
    // sent last: its reply (30) queues the next step on a new executor
    this.ui.sendMessage(13, AudioMediaPlayer.trackInfo.m_iElapsedTime);
  }
}
