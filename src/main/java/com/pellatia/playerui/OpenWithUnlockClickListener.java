/*
 * On a button press, sets OpenWith.licenseOk and opens a market page through FavoriteMenu, then
 * releases the service and closes the activity.
 */
package com.pellatia.playerui;

import android.content.Context;
import android.content.DialogInterface;

import com.pellatia.utils.FavoriteMenu;

final class OpenWithUnlockClickListener
  implements DialogInterface.OnClickListener
{
  private OpenWith activity;
  private final Context context;

  OpenWithUnlockClickListener(OpenWith openWith, Context context)
  {
    this.activity = openWith;
    this.context = context;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    OpenWith.licenseOk = true;
    FavoriteMenu.openMarketPage(this.activity, "com.pellatia.wpUnlockerNew");
    // releaseService is called before finish, while the activity is still open.
    this.activity.releaseService();
    this.activity.finish();
  }
}
