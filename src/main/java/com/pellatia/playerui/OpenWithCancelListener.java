/*
 * On dialog cancel, sets OpenWith.licenseOk, reinitialises the player state through
 * initPlayerState and starts an UpdateCheckTask on the stored context.
 */
package com.pellatia.playerui;

import android.content.Context;
import android.content.DialogInterface;

final class OpenWithCancelListener
  implements DialogInterface.OnCancelListener
{
  private OpenWith activity;
  private final Context context;

  OpenWithCancelListener(OpenWith openWith, Context context)
  {
    this.activity = openWith;
    this.context = context;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    OpenWith.licenseOk = true;
    this.activity.initPlayerState();
    new UpdateCheckTask(this.activity).execute(new Context[] { this.context });
  }
}
