/*
 * Acts on a play tap only while ready, clearing ready so further taps wait for a service reply;
 * then resets seek and sends command 16 and control (-1, 1).
 */
package com.pellatia.playerui;

import android.view.View;

final class AudioPlayClickListener
  implements View.OnClickListener
{
  private AudioMediaPlayer ui;

  AudioPlayClickListener(AudioMediaPlayer audioMediaPlayer)
  {
    this.ui = audioMediaPlayer;
  }

  @Override
  public final void onClick(View view)
  {
    if (this.ui.ready)
    {
      this.ui.ready = false;
      this.ui.resetSeek();
      this.ui.sendMessage(16, 0);
      this.ui.sendControl(-1, 1);
    }
  }
}
