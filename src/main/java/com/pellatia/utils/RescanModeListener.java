/*
 * Reacts to the choice made in the rescan-mode dialog. Choice 1, the full rescan, first opens a
 * warning dialog, and only its Yes button starts the work, through RescanConfirmListener. Any
 * other choice starts a RescanProgressTask at once and runs the rescan with the choice index as
 * the mode. The choice dialog is dismissed in every case.
 */
package com.pellatia.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.pellatia.library.AudioService;
import com.pellatia.wp.R;

final class RescanModeListener implements DialogInterface.OnClickListener {
   final FavoriteMenu owner;

   RescanModeListener(FavoriteMenu owner) {
      this.owner = owner;
   }

   /**
    * Each call starts a new RescanThread that carries this listener and the mode.
    */
   final void scheduleRescan(int mode) {
      new RescanThread(this, "rescan", mode).start();
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Marks a rescan as in progress in AudioService for every rescan choice.
      AudioService.rescanInProgress = true;
      if (which == 1) {
         AlertDialog.Builder builder = new AlertDialog.Builder(FavoriteMenu.appContext);
         builder.setTitle("!! WARNING !!");
         builder.setMessage(
               "Full rescan operation will delete your favorite playlists and audio bookmarks.\nPlease perform full rescan operation only if you are seeing corruption in track lists.\n\nDo you still want to perform full rescan operation?");
         builder.setPositiveButton("Yes", new RescanConfirmListener(this));
         builder.setNegativeButton("No", new NoOpClickListener());
         builder.setOnCancelListener(new NoOpCancelListener());
         builder.setIcon(R.drawable.icon);
         AlertDialog alert = builder.create();
         alert.show();
      } else {
         new RescanProgressTask(this.owner).execute(new Context[]{FavoriteMenu.appContext});
         this.scheduleRescan(which);
      }

      // The warning is a separate dialog, so it stays open after the choice dialog closes.
      dialog.dismiss();
   }
}
