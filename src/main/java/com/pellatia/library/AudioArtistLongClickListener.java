/*
 * Records which row was long-pressed on the owner and shows a popup with the two given actions.
 * The action listeners later read groupIndex and selectedChild back from the owner.
 */
package com.pellatia.library;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import com.pellatia.utils.LastPlayedTrack;
import com.pellatia.utils.QuickActionPopup;

final class AudioArtistLongClickListener
    implements android.widget.AdapterView.OnItemLongClickListener
{

    private AudioArtistUI owner;
    private final LastPlayedTrack firstMenu;
    private final LastPlayedTrack secondMenu;

    AudioArtistLongClickListener(AudioArtistUI ui, LastPlayedTrack first, LastPlayedTrack second)
    {
        owner = ui;
        firstMenu = first;
        secondMenu = second;
    }

    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id)
    {
        if(AudioArtistUI.playListId == 1)
        {
            // On playlist 1 the id is a packed expandable position. A child value of -1 marks a
            // group header.
            owner.groupIndex = ExpandableListView.getPackedPositionGroup(id);
            owner.selectedChild = ExpandableListView.getPackedPositionChild(id);
        } else
        {
            // On the other playlists groups never expand, so the flat position equals the group
            // position. selectedChild keeps its old value, and the playlist 2 and 3 branches of
            // the actions do not read it.
            owner.groupIndex = position;
        }
        // The popup is anchored to the pressed row and stored on the owner so that an action can
        // dismiss it.
        owner.actionPopup = new QuickActionPopup(view);
        owner.actionPopup.addAction(firstMenu);
        owner.actionPopup.addAction(secondMenu);
        owner.actionPopup.setLayoutMode(1);
        owner.actionPopup.showAtAnchor();
        return true;
    }

}
