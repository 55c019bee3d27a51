/*
 * Shows a cancelable progress dialog, polls the player's loading flag every 500 ms on a background
 * thread, then on the UI thread dismisses the dialog if it is still visible and calls
 * startPlayback(0).
 */
package com.pellatia.playerui;

import android.app.ProgressDialog;
import android.os.AsyncTask;

final class WaitForPlayerTask extends AsyncTask
{
  private StreamingVideoMediaPlayer player;
  private final ProgressDialog progressDialog;

  private WaitForPlayerTask(StreamingVideoMediaPlayer streamingVideoMediaPlayer)
  {
    this.player = streamingVideoMediaPlayer;
    this.progressDialog = new ProgressDialog(streamingVideoMediaPlayer);
  }

  /**
   * Package-visible entry point; the byte argument is ignored and construction passes to the
   * private constructor.
   */
  WaitForPlayerTask(StreamingVideoMediaPlayer streamingVideoMediaPlayer, byte unused)
  {
    this(streamingVideoMediaPlayer);
  }

  private String waitForPlayer()
  {
    while (this.player.loading)
    {
      try
      {
        Thread.sleep(500L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }
    return "";
  }

  @Override
  protected final Object doInBackground(Object... params)
  {
    return waitForPlayer();
  }

  @Override
  protected final void onPostExecute(Object result)
  {
    // Cancelling the dialog only hides it, so playback still starts here once loading clears; the
    // isShowing check skips dismissing a dialog that is already gone.
    if (this.progressDialog.isShowing())
      this.progressDialog.dismiss();
    this.player.startPlayback(0);
  }

  @Override
  protected final void onPreExecute()
  {
    this.progressDialog.setTitle("");
    this.progressDialog.setMessage("");
    this.progressDialog.setCancelable(true);
    this.progressDialog.show();
  }
}
