/*
 * Handles the queue action of the long-press popup on the artist screen. It closes the popup,
 * finds the pressed row from the owner's groupIndex and selectedChild, which the long-click
 * listener stored, and queues that row's tracks.
 */
package com.pellatia.library;

import android.view.View;

final class AudioArtistActionListener implements android.view.View.OnClickListener
{

    private AudioArtistUI owner;

    AudioArtistActionListener(AudioArtistUI ui)
    {
        owner = ui;
    }

    public final void onClick(View view)
    {
        owner.actionPopup.popup.dismiss();
        ArtistItem artistItem;
        // Playlists 2 and 3 have flat groups, so the header's index is queued at level 1.
        if(AudioArtistUI.playListId == 3 || AudioArtistUI.playListId == 2)
        {
            artistItem = (ArtistItem)owner.adapter.getGroup(owner.groupIndex);
            AudioArtistUI.addTracksToQueue(owner, artistItem.index, 1);
        }
        if(AudioArtistUI.playListId == 1)
        {
            // On playlist 1, a selectedChild of -1 means the group header itself was pressed.
            // Otherwise it is the child (album) index, played in mode 2.
            if(owner.selectedChild == -1)
            {
                artistItem = (ArtistItem)owner.adapter.getGroup(owner.groupIndex);
                AudioArtistUI.addArtistTracksToQueue(owner, artistItem.index);
            } else
            {
                ArtistItem childItem = (ArtistItem)owner.adapter.getChild(owner.groupIndex, owner.selectedChild);
                AudioArtistUI.addTracksToQueue(owner, childItem.index, 2);
            }
        }
    }

}
