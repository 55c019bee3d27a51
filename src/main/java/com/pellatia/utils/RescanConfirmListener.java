/*
 * Handles the Yes button of the full-rescan warning. It starts a RescanProgressTask for the menu
 * with the app context, then has the owning RescanModeListener start rescan mode 1 on a new
 * thread.
 */
package com.pellatia.utils;

import android.content.Context;
import android.content.DialogInterface;

final class RescanConfirmListener implements DialogInterface.OnClickListener {   
   private RescanModeListener owner;
   
   RescanConfirmListener(RescanModeListener owner) {
      super();
      this.owner = owner;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      new RescanProgressTask(this.owner.owner).execute(new Context[]{FavoriteMenu.appContext});
      this.owner.scheduleRescan(1);
   }
}
