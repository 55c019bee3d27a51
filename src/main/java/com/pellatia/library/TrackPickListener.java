/*
 * Returns the long-pressed track to the caller. It builds an intent for the player class chosen
 * from preferences and the playlist, adds the playlist and track extras, sets result code 999 and
 * finishes the activity.
 */
package com.pellatia.library;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.pellatia.utils.CTrackInfo;
import com.pellatia.wp.R;

final class TrackPickListener
    implements android.view.View.OnClickListener
{

    private TrackListUI trackList;

    TrackPickListener(TrackListUI trackListUI)
    {
        trackList = trackListUI;
    }

    public final void onClick(View view)
    {
        TrackListUI.intent = new Intent();
        // The target class depends on the default shared preferences and playlistId. The package
        // name comes from strPackageName.
        TrackListUI.intent.setClassName(trackList.getString(R.string.strPackageName), CTrackInfo.getPlayerClassName(PreferenceManager.getDefaultSharedPreferences(trackList), TrackListUI.playlistId));
        TrackListUI.intent.putExtra("PlayListId", TrackListUI.playlistId);
        TrackListUI.intent.putExtra("PlayListName", TrackListUI.playlistName);
        // selectedRowView is the row recorded on long-press, and its holder supplies the title.
        TrackViewHolder holder = (TrackViewHolder)trackList.selectedRowView.getTag();
        TrackListUI.intent.putExtra("TrackTitle", holder.titleView.getText());
        TrackListUI.intent.putExtra("CallFromNotification", 0);
        // IndexNo is the index in stored order: the row position itself, or its mirror when the
        // sort order is reversed (count 10 and row 2 give 7). savedPosition itself is not changed.
        if(trackList.controller.loadSortOrder()==0){
        	TrackListUI.intent.putExtra("IndexNo", trackList.savedPosition);
        }
        else{
        	TrackListUI.intent.putExtra("IndexNo", (TrackListUI.trackCount-trackList.savedPosition)-1);
        }
        trackList.setResult(999, TrackListUI.intent);
        trackList.finish();
    }

}
