/*
 * Handles the edit action for a long-pressed track: it hands the selected playlist and track back
 * to the calling activity as a result, then closes the list screen.
 */
package com.pellatia.library;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.pellatia.utils.CTrackInfo;
import com.pellatia.wp.R;

final class EditTrackClickListener
implements View.OnClickListener
{
private FavoriteTrackListUI ui;

EditTrackClickListener(FavoriteTrackListUI ui)
{
 this.ui = ui;
}

public final void onClick(View view)
{
 FavoriteTrackListUI.framework.Pellatia_Command_GetTrackCount(FavoriteTrackListUI.playlistId, FavoriteTrackListUI.playlistName);
 FavoriteTrackListUI.resultIntent = new Intent();
 // The target class comes from CTrackInfo.getPlayerClassName, which is given the default
 // preferences and the current playlist id.
 FavoriteTrackListUI.resultIntent.setClassName(this.ui.getString(R.string.strPackageName), CTrackInfo.getPlayerClassName(PreferenceManager.getDefaultSharedPreferences(this.ui), FavoriteTrackListUI.playlistId));
 FavoriteTrackListUI.resultIntent.putExtra("PlayListId", FavoriteTrackListUI.playlistId);
 FavoriteTrackListUI.resultIntent.putExtra("PlayListName", FavoriteTrackListUI.playlistName);
 // The title comes from the holder tag of the long-pressed row view saved in selectedRowView.
 FavoriteTrackListUI.resultIntent.putExtra("TrackTitle", ((AudioItemHolder)this.ui.selectedRowView.getTag()).titleText.getText());
 FavoriteTrackListUI.resultIntent.putExtra("CallFromNotification", 0);
 FavoriteTrackListUI.resultIntent.putExtra("IndexNo", this.ui.selectedPosition);
 // The same intent is also kept in FavoriteTrackListUI's static resultIntent field, and the caller
 // receives it with result code 999 when this activity finishes.
 this.ui.setResult(999, FavoriteTrackListUI.resultIntent);
 this.ui.finish();
 }
 }
