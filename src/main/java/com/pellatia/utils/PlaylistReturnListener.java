package com.pellatia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.pellatia.wp.R;

/**
 * Returns the last played playlist to the calling activity with result code 999 and closes it (a
 * tab, which has no caller, starts the player instead); context must be an Activity.
 */
final class PlaylistReturnListener implements View.OnClickListener {
   private final Context context;

   PlaylistReturnListener(Context context) {
      this.context = context;
   }

   @Override
   public final void onClick(View view) {
      SharedPreferences storedSettings = PreferenceManager.getDefaultSharedPreferences(this.context);
      // Without a stored last-played track the click does nothing.
      if (LastPlayedTrack.isPresent(storedSettings)) {
         Intent intent = new Intent();
         int playListId = LastPlayedTrack.getIntValue("PlayListId", storedSettings);
         intent.setClassName(this.context.getString(R.string.strPackageName),
               CTrackInfo.getPlayerClassName(storedSettings, playListId));
         intent.putExtra("PlayListId", playListId);
         intent.putExtra("PlayListName", LastPlayedTrack.getStringValue("PlayListName", storedSettings));
         intent.putExtra("IndexNo", LastPlayedTrack.getIntValue("IndexNo", storedSettings));
         // Value 2 tells the receiver that the call came from this return path.
         intent.putExtra("CallFromNotification", 2);
         // A tab (the library's Audio tab) has no caller to return to: it starts the player, which
         // is new and so resumes the last played track (1) as the library's hand-over does.
         if (((Activity) this.context).getParent() != null) {
            this.context.startActivity(intent.putExtra("CallFromNotification", 1));
            return;
         }
         ((Activity) this.context).setResult(999, intent);
         ((Activity) this.context).finish();
      }
   }
}
