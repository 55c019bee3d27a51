/*
 * Toggles checkboxes in the add-to-favorites list and records each change in
 * FavoriteAddUI.checkedStates, which the adapter reads when it redraws rows. Tapping row 0 sets
 * every eligible row to the opposite of the Check All box's previous state. Tapping any other row
 * flips only that row, and then the activity resyncs the Check All box.
 */
package com.pellatia.library;

import android.view.View;
import android.widget.AdapterView;

import com.pellatia.utils.LastPlayedTrack;

final class FavoriteAddItemClickListener
implements AdapterView.OnItemClickListener
{
private FavoriteAddUI ui;

FavoriteAddItemClickListener(FavoriteAddUI ui)
{
 this.ui = ui;
}

public final void onItemClick(AdapterView parent, View view, int position, long id)
{
 FavoriteAddViewHolder holder = (FavoriteAddViewHolder)view.getTag();
 // the row of the track currently in use cannot be toggled
 if (position == FavoriteAddUI.lockedPosition)
   return;
 if (position == 0)
 {
   int lastPlayedId = LastPlayedTrack.getIntValue("lptTrackId", FavoriteAddUI.preferences);
   String lastPlaylistName = LastPlayedTrack.getStringValue("PlayListName", FavoriteAddUI.preferences);
   int rowCount = FavoriteAddUI.checkedStates.size();
   boolean checked = holder.checkBox.isChecked();
   holder.checkBox.setChecked(!checked);
   for (int row = 0; row < rowCount; row++)
   {
     // Repeats the adapter's lock test so that rows not yet drawn are also skipped. The loop
     // starts at 0, so the Check All row's own state is stored as well.
     if ((row != FavoriteAddUI.lockedPosition) && ((lastPlayedId != ((Integer)FavoriteAddUI.trackIds.get(row)).intValue()) || (lastPlaylistName.compareTo(FavoriteAddUI.playlistName) != 0)))
     {
       // Only the row views the ListView currently holds are updated directly; the rest pick up
       // checkedStates when the adapter draws them.
       View rowView = parent.getChildAt(row);
       if (rowView != null)
       {
         FavoriteAddViewHolder rowHolder = (FavoriteAddViewHolder)rowView.getTag();
         if (rowHolder != null)
           rowHolder.checkBox.setChecked(!checked);
       }
       FavoriteAddUI.checkedStates.set(row, Boolean.valueOf(!checked));
     }
   }
 }
 else
 {
   boolean checked = holder.checkBox.isChecked();
   holder.checkBox.setChecked(!checked);
   FavoriteAddUI.checkedStates.set(position, Boolean.valueOf(!checked));
   this.ui.syncSelectAll();
 }
}
}
