package com.pellatia.library;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.pellatia.wp.R;

/**
 * Opens the tapped grid entry. An entry with playlist id 0 opens the track list, titled with the
 * entry text. Any other id opens the artist screen.
 */
final class PlaylistClickListener implements AdapterView.OnItemClickListener {

    private Audio audio;

    PlaylistClickListener(Audio caller) {
        this.audio = caller;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        AudioGridAdapter adapter = (AudioGridAdapter) audio.gridView.getAdapter();
        TrackSummary ts = (TrackSummary) adapter.selectedTabs.get(pos);
        Intent intent = new Intent();
        String className = null;
        if (ts.playlistId == 0) {

            className = "com.pellatia.library.TrackListUI";
            intent.setClassName(audio.getString(R.string.strPackageName), className);
            // The tab's playlistId is always 0 in this branch.
            intent.putExtra("PlayListId", ts.playlistId);
            intent.putExtra("PlayListName", ts.text);
            intent.putExtra("TrackListTitle", ts.text);

        } else {

            className = "com.pellatia.library.AudioArtistUI";
            intent.setClassName(audio.getString(R.string.strPackageName), className);
            intent.putExtra("PlayListId", ts.playlistId);
            intent.putExtra("PlayListName", ts.text);

        }
        // For result: the tab starts the player with the track the list returns (Audio.onActivityResult).
        audio.startActivityForResult(intent, 9999);
    }
}
