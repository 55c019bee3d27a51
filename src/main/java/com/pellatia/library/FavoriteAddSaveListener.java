package com.pellatia.library;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

/**
 * Gathers the checked track ids and returns them to the caller with result code 1000.
 */
final class FavoriteAddSaveListener
implements View.OnClickListener
{
private FavoriteAddUI ui;

FavoriteAddSaveListener(FavoriteAddUI paramFavoriteAddUI)
{
 this.ui = paramFavoriteAddUI;
}

public final void onClick(View paramView)
{
 int i = FavoriteAddUI.trackIds.size();
 int j = 0;
 // position 0 is the "Check All" row
 for (int k = 1; k < i; k++)
 {
   if (((Boolean)FavoriteAddUI.checkedStates.get(k)).booleanValue())
   {
     // selectedTrackIds has to hold at least size minus one entries, one for each non-header row.
     FavoriteAddUI.selectedTrackIds[j] = ((Integer)FavoriteAddUI.trackIds.get(k)).intValue();
     j++;
   }
 }
 if (j == 0)
 {
   Toast.makeText(this.ui.getApplicationContext(), "No tracks selected.", Toast.LENGTH_SHORT).show();
 }
 else
 {
   Intent localIntent = new Intent();
   localIntent.putExtra("FavListName", FavoriteAddUI.playlistName);
   localIntent.putExtra("FavTrackIds", FavoriteAddUI.selectedTrackIds);
   localIntent.putExtra("FavTrackCount", j);
   this.ui.setResult(1000, localIntent);
   this.ui.finish();
 }
 }
 }
