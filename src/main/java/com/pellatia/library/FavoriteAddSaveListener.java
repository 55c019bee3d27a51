/*
 * Collects the ids of the checked tracks and returns them to the caller with result code 1000.
 * When nothing is checked, it shows a toast and the screen stays open.
 */
package com.pellatia.library;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

final class FavoriteAddSaveListener
implements View.OnClickListener
{
private FavoriteAddUI ui;

FavoriteAddSaveListener(FavoriteAddUI ui)
{
 this.ui = ui;
}

public final void onClick(View view)
{
 int rowCount = FavoriteAddUI.trackIds.size();
 int selectedCount = 0;
 // position 0 is the "Check All" row
 for (int row = 1; row < rowCount; row++)
 {
   if (((Boolean)FavoriteAddUI.checkedStates.get(row)).booleanValue())
   {
     // Ids are packed in row order from index 0. For example, with rows 2 and 5 checked, entries 0
     // and 1 are filled and the count is 2, so this pass writes only the first FavTrackCount
     // entries.
     FavoriteAddUI.selectedTrackIds[selectedCount] = ((Integer)FavoriteAddUI.trackIds.get(row)).intValue();
     selectedCount++;
   }
 }
 if (selectedCount == 0)
 {
   Toast.makeText(this.ui.getApplicationContext(), "No tracks selected.", Toast.LENGTH_SHORT).show();
 }
 else
 {
   Intent resultIntent = new Intent();
   resultIntent.putExtra("FavListName", FavoriteAddUI.playlistName);
   resultIntent.putExtra("FavTrackIds", FavoriteAddUI.selectedTrackIds);
   resultIntent.putExtra("FavTrackCount", selectedCount);
   this.ui.setResult(1000, resultIntent);
   this.ui.finish();
 }
 }
 }
