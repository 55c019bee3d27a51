package com.pellatia.library;

import android.view.View;
import android.widget.AdapterView;

import com.pellatia.utils.LastPlayedTrack;

/**
 * Click handler for the add-to-favorites list. Row 0 toggles every row, other rows toggle
 * themselves.
 */
final class FavoriteAddItemClickListener
implements AdapterView.OnItemClickListener
{
private FavoriteAddUI ui;

FavoriteAddItemClickListener(FavoriteAddUI paramFavoriteAddUI)
{
 this.ui = paramFavoriteAddUI;
}

public final void onItemClick(AdapterView paramAdapterView, View paramView, int paramInt, long paramLong)
{
 FavoriteAddViewHolder localFavoriteAddViewHolder = (FavoriteAddViewHolder)paramView.getTag();
 // the row of the track currently in use cannot be toggled
 if (paramInt == FavoriteAddUI.lockedPosition)
   return;
 if (paramInt == 0)
 {
   int i = LastPlayedTrack.getIntValue("lptTrackId", FavoriteAddUI.preferences);
   String str = LastPlayedTrack.getStringValue("PlayListName", FavoriteAddUI.preferences);
   int j = FavoriteAddUI.checkedStates.size();
   boolean bool = localFavoriteAddViewHolder.checkBox.isChecked();
   localFavoriteAddViewHolder.checkBox.setChecked(!bool);
   for (int k = 0; k < j; k++)
   {
     // Skips the locked row and the row matching the last played track in this playlist, so those
     // keep their state.
     if ((k != FavoriteAddUI.lockedPosition) && ((i != ((Integer)FavoriteAddUI.trackIds.get(k)).intValue()) || (str.compareTo(FavoriteAddUI.playlistName) != 0)))
     {
       // getChildAt only covers rows attached on screen, so off-screen rows change only in
       // checkedStates and get redrawn from it by the adapter.
       View localView = paramAdapterView.getChildAt(k);
       if (localView != null)
       {
         FavoriteAddViewHolder localFavoriteAddViewHolder2 = (FavoriteAddViewHolder)localView.getTag();
         if (localFavoriteAddViewHolder2 != null)
           localFavoriteAddViewHolder2.checkBox.setChecked(!bool);
       }
       FavoriteAddUI.checkedStates.set(k, Boolean.valueOf(!bool));
     }
   }
 }
 else
 {
   boolean bool = localFavoriteAddViewHolder.checkBox.isChecked();
   localFavoriteAddViewHolder.checkBox.setChecked(!bool);
   FavoriteAddUI.checkedStates.set(paramInt, Boolean.valueOf(!bool));
   this.ui.syncSelectAll();
 }
}
}
