/*
 * Builds the whole two-level list for the artist screen when it is constructed, by querying the
 * native command layer through owner.commands, and then serves that list to an ExpandableListView.
 * The static AudioArtistUI.playListId chooses the shape: playlist 1 gives artist groups with album
 * children, playlist 2 gives album groups and playlist 3 gives genre groups, and neither of those
 * has children. Each header and child keeps a track id, used for info and art, and a level index,
 * which the click and popup listeners pass to the queue and play calls. An empty playlist ends the
 * activity instead.
 */
package com.pellatia.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pellatia.utils.CTrackInfo;
import com.pellatia.wp.R;

import java.util.ArrayList;
import java.util.List;

public final class AudioArtistAdapter extends BaseExpandableListAdapter
{

    private Context context;
    private AudioArtistUI owner;
    /**
     * ArtistGroup entries in display order, so the group positions the list view reports index
     * straight into this list.
     */
    private List groups;

    AudioArtistAdapter(AudioArtistUI ui, Context ctx)
    {
        super();
        groups = new ArrayList();
        owner = ui;
        context = ctx;
        groups.clear();
        // Level 0 with parent index 0 asks for the top-level group count. A count of 0 or less
        // takes the else branch, which closes the screen.
        int groupCount = owner.commands.Pellatia_Command_GetMultiLevelTrackCount(AudioArtistUI.playListId, AudioArtistUI.playListName, 0, 0);
        if(groupCount > 0)
        {
            int trackIds[] = new int[groupCount];
            int groupIndexes[] = new int[groupCount];
            // Only the first found returned entries are used, since found can be less than the
            // requested groupCount.
            int found = owner.commands.Pellatia_Command_GetMultiLevelTrackList(AudioArtistUI.playListId, AudioArtistUI.playListName, 0, 0, groupCount, 0, trackIds, groupIndexes);
            for(int group = 0; group < found; group++)
            {
                CTrackInfo ctrackinfo = new CTrackInfo();
                // Fills ctrackinfo with the group's representative track, whose artist, album or
                // genre name becomes the header text.
                owner.commands.Pellatia_Command_GetTrackInfo(trackIds[group], ctrackinfo);
                // Counts the entries one level down (level 1) under this group. Going by the
                // labels chosen below, these are albums for playlist 1 and songs for playlists 2
                // and 3.
                int childCount = owner.commands.Pellatia_Command_GetMultiLevelTrackCount(AudioArtistUI.playListId, AudioArtistUI.playListName, groupIndexes[group], 1);
                ArtistGroup artistgroup = new ArtistGroup(this);
                artistgroup.header.trackId = trackIds[group];
                artistgroup.header.index = groupIndexes[group];
                if(AudioArtistUI.playListId == 1)
                {
                    // An artist with no albums keeps a null title and no children, but it is still
                    // added to groups.
                    if(childCount > 0)
                    {
                        // Example: a childCount of 3 gives the artist name, then " (3 ", then the
                        // strAlbums text, then ")". A count of exactly 1 uses the singular
                        // strAlbum instead.
                        if(childCount == 1)
                            artistgroup.header.title = (new StringBuilder(String.valueOf(ctrackinfo.m_sArtist))).append(" (").append(childCount).append(" ").append(owner.getResources().getString(R.string.strAlbum)).append(")").toString();
                        else
                            artistgroup.header.title = (new StringBuilder(String.valueOf(ctrackinfo.m_sArtist))).append(" (").append(childCount).append(" ").append(owner.getResources().getString(R.string.strAlbums)).append(")").toString();
                        // The child arrays are sized to the count, but only the first
                        // childrenFound entries are read.
                        int childTrackIds[] = new int[childCount];
                        int childIndexes[] = new int[childCount];
                        int childrenFound = owner.commands.Pellatia_Command_GetMultiLevelTrackList(AudioArtistUI.playListId, AudioArtistUI.playListName, groupIndexes[group], 1, childCount, 0, childTrackIds, childIndexes);
                        for(int child = 0; child < childrenFound; child++)
                        {
                            // Reuses ctrackinfo. The header title was already built before this
                            // overwrite.
                            owner.commands.Pellatia_Command_GetTrackInfo(childTrackIds[child], ctrackinfo);
                            // Level 2 under an album gives its song count. A count of 0 matches
                            // neither branch and leaves the child title null.
                            int songCount = owner.commands.Pellatia_Command_GetMultiLevelTrackCount(AudioArtistUI.playListId, AudioArtistUI.playListName, childIndexes[child], 2);
                            ArtistItem artistitem = new ArtistItem();
                            artistitem.trackId = childTrackIds[child];
                            artistitem.index = childIndexes[child];
                            if(songCount == 1)
                                artistitem.title = (new StringBuilder(String.valueOf(ctrackinfo.m_sAlbum))).append(" (").append(songCount).append(" ").append(owner.getResources().getString(R.string.strSong)).append(")").toString();
                            else
                            if(songCount > 1)
                                artistitem.title = (new StringBuilder(String.valueOf(ctrackinfo.m_sAlbum))).append(" (").append(songCount).append(" ").append(owner.getResources().getString(R.string.strSongs)).append(")").toString();
                            artistgroup.children.add(artistitem);
                        }

                    }
                } else
                if(AudioArtistUI.playListId == 2)
                {
                    // Album header labelled with its song count. As with the children, a zero
                    // count leaves the title null.
                    if(childCount == 1)
                        artistgroup.header.title = (new StringBuilder(String.valueOf(ctrackinfo.m_sAlbum))).append(" (").append(childCount).append(" ").append(owner.getResources().getString(R.string.strSong)).append(")").toString();
                    else
                    if(childCount > 1)
                        artistgroup.header.title = (new StringBuilder(String.valueOf(ctrackinfo.m_sAlbum))).append(" (").append(childCount).append(" ").append(owner.getResources().getString(R.string.strSongs)).append(")").toString();
                } else
                if(AudioArtistUI.playListId == 3)
                {
                    // Genre header, built the same way from m_sGenre.
                    if(childCount == 1)
                        artistgroup.header.title = (new StringBuilder(String.valueOf(ctrackinfo.m_sGenre))).append(" (").append(childCount).append(" ").append(owner.getResources().getString(R.string.strSong)).append(")").toString();
                    else
                    if(childCount > 1)
                        artistgroup.header.title = (new StringBuilder(String.valueOf(ctrackinfo.m_sGenre))).append(" (").append(childCount).append(" ").append(owner.getResources().getString(R.string.strSongs)).append(")").toString();
                }
                // Every group that was found is added, even one whose title stayed null.
                groups.add(artistgroup);
            }

        } else
        {
            // For an empty playlist, the user sees a short toast, the caller receives result code
            // -999 and the activity finishes.
            Toast.makeText(context, (new StringBuilder("No tracks found in ")).append(AudioArtistUI.playListName).append(" playlist").toString(), Toast.LENGTH_SHORT).show();
            owner.setResult(-999);
            owner.finish();
        }
    }

    /**
     * Returns the child ArtistItem. Groups for playlists 2 and 3 have empty child lists.
     */
    public final Object getChild(int groupPosition, int childPosition)
    {
        List list = ((ArtistGroup)groups.get(groupPosition)).children;
        if(list == null)return null;
        return list.get(childPosition);
    }

    /**
     * Child ids are just the positions, the same scheme getGroupId uses.
     */
    public final long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    /**
     * Inflates artist_child only when no recycled view is passed in. It then sets the child's
     * title and loads album art for its track id, with R.drawable.album as the default image.
     */
    public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent)
    {
        if(view == null)
            view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.artist_child, null);
        ArtistItem artistitem = (ArtistItem)getChild(groupPosition, childPosition);
        TextView textview = (TextView)view.findViewById(R.id.artist_text);
        ImageView imageview = (ImageView)view.findViewById(R.id.artist_image);
        textview.setText(artistitem.title);
        // Asks for string field 7 of the child's track and passes the result on as the art path.
        String artPath = owner.commands.Pellatia_Command_GetTrackInfo(artistitem.trackId, 7, "");
        CTrackInfo.loadAlbumArt(context, R.drawable.album, artPath, imageview);
        return view;
    }

    /**
     * Returns 0 for playlists 2 and 3, so their groups have nothing to expand.
     */
    public final int getChildrenCount(int groupPosition)
    {
        List list = ((ArtistGroup)groups.get(groupPosition)).children;
        if(list == null)
            return 0;
        else
            return list.size();
    }

    /**
     * Returns the header ArtistItem, which the listeners cast and read for its title and index.
     */
    public final Object getGroup(int groupPosition)
    {
        return ((ArtistGroup)groups.get(groupPosition)).header;
    }

    public final int getGroupCount()
    {
        return groups.size();
    }

    public final long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    /**
     * Group rows show only the header title and no art.
     */
    public final View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent)
    {
        if(view == null)
            view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.artist_group, null);
        ArtistItem artistitem = (ArtistItem)getGroup(groupPosition);
        TextView textview = (TextView)view.findViewById(R.id.artist_grouptext);
        textview.setText(artistitem.title);
        return view;
    }

    public final boolean hasStableIds()
    {
        return true;
    }

    public final boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

}
