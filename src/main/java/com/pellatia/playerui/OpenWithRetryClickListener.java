/*
 * For any button press, whatever the which value, sets OpenWith.licenseOk, runs initPlayerState
 * and starts an UpdateCheckTask on the stored context.
 */
package com.pellatia.playerui;

import android.content.Context;
import android.content.DialogInterface;

final class OpenWithRetryClickListener
  implements DialogInterface.OnClickListener
{
  private OpenWith activity;
  private final Context context;

  OpenWithRetryClickListener(OpenWith openWith, Context context)
  {
    this.activity = openWith;
    this.context = context;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    OpenWith.licenseOk = true;
    this.activity.initPlayerState();
    new UpdateCheckTask(this.activity).execute(new Context[] { this.context });
  }
}
