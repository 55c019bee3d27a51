/*
 * Shows a three-action popup over a long-pressed track row. It first records the row's position
 * and view on the TrackListUI, where the action listeners read them.
 */
package com.pellatia.library;

import android.view.View;
import android.widget.AdapterView;

import com.pellatia.utils.LastPlayedTrack;
import com.pellatia.utils.QuickActionPopup;

final class TrackListLongClickListener
    implements android.widget.AdapterView.OnItemLongClickListener
{

    private TrackListUI trackList;
    private final LastPlayedTrack firstMenu;
    private final LastPlayedTrack secondMenu;
    private final LastPlayedTrack thirdMenu;

    TrackListLongClickListener(TrackListUI trackListUI, LastPlayedTrack first, LastPlayedTrack second, LastPlayedTrack third)
    {
        trackList = trackListUI;
        firstMenu = first;
        secondMenu = second;
        thirdMenu = third;
    }

    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id)
    {
        // Saved first, because the popup actions read savedPosition and selectedRowView when clicked.
        trackList.savedPosition = position;
        trackList.selectedRowView = view;
        // The popup is stored on trackList so that each action can dismiss it before acting.
        trackList.actionPopup = new QuickActionPopup(view);
        trackList.actionPopup.addAction(firstMenu);
        trackList.actionPopup.addAction(secondMenu);
        trackList.actionPopup.addAction(thirdMenu);
        trackList.actionPopup.setLayoutMode(3);
        trackList.actionPopup.showAtAnchor();
        // Returning true consumes the long press, so no normal click follows.
        return true;
    }

}
