/*
 * Handles two messages for OpenWith on the handler's thread. Message 101 applies the prefKeyShowSA
 * preference to the framework, then shuts down crossfadeExecutor, waiting up to one second, and
 * clears it. Message 100 rotates the track-name text through infoLines while a track plays in seek
 * mode 1, and otherwise shows the first line.
 */
package com.pellatia.playerui;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.pellatia.wp.R;

import java.util.concurrent.TimeUnit;

final class MainHandler extends Handler
{
  private OpenWith activity;

  MainHandler(OpenWith openWith)
  {
    this.activity = openWith;
  }

  @Override
  public final void handleMessage(Message message)
  {
    if (message.what == 101)
    {
      boolean showSA = this.activity.prefs.getBoolean("prefKeyShowSA", true);
      this.activity.commandFramework.Pellatia_Command_SetSA(!showSA ? 0 : 1);
      if (this.activity.crossfadeExecutor != null)
      {
        this.activity.crossfadeExecutor.shutdown();
        try
        {
          this.activity.crossfadeExecutor.awaitTermination(1000L, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
      }
      this.activity.crossfadeExecutor = null;
    }
    else if ((message.what == 100) && (this.activity.infoLines.size() > 0))
    {
      if ((this.activity.trackInfo.m_iIsPlayed == 1) && (this.activity.seekMode == 1))
      {
        this.activity.infoLineIndex++;
        // Example with three lines: index 2 advances to 3, which wraps to 0.
        if (this.activity.infoLineIndex >= this.activity.infoLines.size())
          this.activity.infoLineIndex = 0;
      }
      else
      {
        this.activity.infoLineIndex = 0;
      }
      ((TextView)this.activity.findViewById(R.id.track_name)).setText((CharSequence)this.activity.infoLines.get(this.activity.infoLineIndex));
    }
    super.handleMessage(message);
  }
}
