/*
 * Dialog button handler that runs the video player's onCompletion with its own mediaPlayer, taking
 * the same path as a finished playback.
 */
package com.pellatia.playerui;

import android.content.DialogInterface;

final class CompletionDialogListener
  implements DialogInterface.OnClickListener
{
  private StreamingVideoMediaPlayer player;

  CompletionDialogListener(StreamingVideoMediaPlayer streamingVideoMediaPlayer)
  {
    this.player = streamingVideoMediaPlayer;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.player.onCompletion(this.player.mediaPlayer);
  }
}
