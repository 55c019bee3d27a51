package com.pellatia.library;

import android.view.View;

/**
 * Enqueues the long-pressed group or child, using the same selection rules as the action listener.
 */
final class AudioArtistEnqueueListener
    implements android.view.View.OnClickListener
{

    private AudioArtistUI owner;

    AudioArtistEnqueueListener(AudioArtistUI audioartistui)
    {
        owner = audioartistui;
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
            // A value of -1 means the artist header was pressed, so all of that artist's songs are
            // queued.
            if(owner.selectedGroup == -1)
            {
                ArtistItem artistItem1 = (ArtistItem)owner.adapter.getGroup(owner.groupIndex);
                AudioArtistUI.playArtistTracks(owner, artistItem1.title, artistItem1.index);
            } else
            {
                ArtistItem artistItem2 = (ArtistItem)owner.adapter.getChild(owner.groupIndex, owner.selectedGroup);
                AudioArtistUI.playTracks(owner, artistItem2.title, artistItem2.index, 2);
            }
        }
    }

}
