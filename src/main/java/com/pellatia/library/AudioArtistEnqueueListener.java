/*
 * Plays the tracks of the long-pressed row, read from the owner's groupIndex and selectedChild,
 * using the same cases as the queue action. Playlists 2 and 3 play the group header at level 1.
 * Playlist 1 plays the whole artist when selectedChild is -1, and otherwise plays the album child
 * at level 2.
 */
package com.pellatia.library;

import android.view.View;

final class AudioArtistEnqueueListener
    implements android.view.View.OnClickListener
{

    private AudioArtistUI owner;

    AudioArtistEnqueueListener(AudioArtistUI ui)
    {
        owner = ui;
    }

    public final void onClick(View view)
    {
        if(AudioArtistUI.playListId == 3 || AudioArtistUI.playListId == 2)
        {
            ArtistItem artistItem = (ArtistItem)owner.adapter.getGroup(owner.groupIndex);
            AudioArtistUI.playTracks(owner, artistItem.title, artistItem.index, 1);
        }
        if(AudioArtistUI.playListId == 1)
        {
            if(owner.selectedChild == -1)
            {
                ArtistItem headerItem = (ArtistItem)owner.adapter.getGroup(owner.groupIndex);
                AudioArtistUI.playArtistTracks(owner, headerItem.title, headerItem.index);
            } else
            {
                ArtistItem childItem = (ArtistItem)owner.adapter.getChild(owner.groupIndex, owner.selectedChild);
                AudioArtistUI.playTracks(owner, childItem.title, childItem.index, 2);
            }
        }
    }

}
