/*
 * Handles the rescan-finished message on the looper of the thread that created it. It shows a
 * toast with the elapsed time. If tracks were deleted or scanned, it also clears the stored
 * last-played track, shows a warning toast and resets the folder view's folders. Finally it
 * reports the outcome to the menu callback with code 2.
 */
package com.pellatia.utils;

import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.pellatia.library.FolderViewUI;

final class RescanHandler extends Handler {
    private FavoriteMenu owner;

    RescanHandler(FavoriteMenu owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        String rescanSummary = "";
        Toast.makeText(FavoriteMenu.appContext, "Rescan - time#" + owner.rescanMillis, Toast.LENGTH_SHORT).show();

        // A non-zero count of either kind counts as a change.
        if (owner.deletedTrackCount != 0 || owner.scannedTrackCount != 0) {
            LastPlayedTrack.clearPreferences(PreferenceManager.getDefaultSharedPreferences(FavoriteMenu.appContext));
            Toast.makeText(FavoriteMenu.appContext,
                    "Rescan operation is perfomed on playlists, so tracks will be played from default playlist <All Tracks>.",
                    Toast.LENGTH_SHORT).show();
            rescanSummary = "Changed";
            FolderViewUI.resetFolders();
        }

        if (owner.menuCallback != null) {
            // An empty summary tells the callback that nothing changed; "Changed" means the
            // playlists were altered.
            owner.menuCallback.onTrackSelected(rescanSummary, 2);
        }
    }
}
