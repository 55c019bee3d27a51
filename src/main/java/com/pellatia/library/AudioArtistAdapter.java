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

/**
 * Expandable adapter for the artist (1), album (2) and genre (3) playlists. It loads every group
 * in its constructor, so building it on the UI thread blocks until the native queries return.
 */
public final class AudioArtistAdapter extends BaseExpandableListAdapter
{

    private Context context;
    private AudioArtistUI owner;
    private List groups;

    AudioArtistAdapter(AudioArtistUI audioartistui, Context context1)
    {
        super();
        groups = new ArrayList();
        owner = audioartistui;
        context = context1;
        groups.clear();
        int i = owner.commands.Pellatia_Command_GetMultiLevelTrackCount(AudioArtistUI.playListId, AudioArtistUI.playListName, 0, 0);
        // An empty playlist shows a toast, sets result -999 and finishes the owner. The adapter is
        // still returned with no groups.
        if(i > 0)
        {
            int ai2[] = new int[i];
            int ai3[] = new int[i];
            // Only the first j returned entries are used, since j can be less than the requested
            // count i.
            int j = owner.commands.Pellatia_Command_GetMultiLevelTrackList(AudioArtistUI.playListId, AudioArtistUI.playListName, 0, 0, i, 0, ai2, ai3);
            for(int k = 0; k < j; k++)
            {
                CTrackInfo ctrackinfo = new CTrackInfo();
                owner.commands.Pellatia_Command_GetTrackInfo(ai2[k], ctrackinfo);
                // Level 1 count below this group: albums for an artist, songs for an album or
                // genre.
                int i1 = owner.commands.Pellatia_Command_GetMultiLevelTrackCount(AudioArtistUI.playListId, AudioArtistUI.playListName, ai3[k], 1);
                ArtistGroup artistgroup = new ArtistGroup(this);
                artistgroup.header.trackId = ai2[k];
                artistgroup.header.index = ai3[k];
                // Only playlist 1 gets children. An artist with zero albums keeps a null title and
                // no children.
                if(AudioArtistUI.playListId == 1)
                {
                    if(i1 > 0)
                    {
                        // Example: an artist with 3 albums gets the title "Name (3 " + strAlbums +
                        // ")". A count of exactly 1 uses the singular string.
                        if(i1 == 1)
                            artistgroup.header.title = (new StringBuilder(String.valueOf(ctrackinfo.m_sArtist))).append(" (").append(i1).append(" ").append(owner.getResources().getString(R.string.strAlbum)).append(")").toString();
                        else
                            artistgroup.header.title = (new StringBuilder(String.valueOf(ctrackinfo.m_sArtist))).append(" (").append(i1).append(" ").append(owner.getResources().getString(R.string.strAlbums)).append(")").toString();
                        int ai4[] = new int[i1];
                        int ai5[] = new int[i1];
                        int k1 = owner.commands.Pellatia_Command_GetMultiLevelTrackList(AudioArtistUI.playListId, AudioArtistUI.playListName, ai3[k], 1, i1, 0, ai4, ai5);
                        for(int l1 = 0; l1 < k1; l1++)
                        {
                            // Reuses ctrackinfo, overwriting the artist fields, which were already
                            // used for the header title.
                            owner.commands.Pellatia_Command_GetTrackInfo(ai4[l1], ctrackinfo);
                            int i2 = owner.commands.Pellatia_Command_GetMultiLevelTrackCount(AudioArtistUI.playListId, AudioArtistUI.playListName, ai5[l1], 2);
                            ArtistItem artistitem = new ArtistItem();
                            artistitem.trackId = ai4[l1];
                            artistitem.index = ai5[l1];
                            // A child with a level 2 count of 0 or less keeps a null title.
                            if(i2 == 1)
                                artistitem.title = (new StringBuilder(String.valueOf(ctrackinfo.m_sAlbum))).append(" (").append(i2).append(" ").append(owner.getResources().getString(R.string.strSong)).append(")").toString();
                            else
                            if(i2 > 1)
                                artistitem.title = (new StringBuilder(String.valueOf(ctrackinfo.m_sAlbum))).append(" (").append(i2).append(" ").append(owner.getResources().getString(R.string.strSongs)).append(")").toString();
                            artistgroup.children.add(artistitem);
                        }

                    }
                } else
                if(AudioArtistUI.playListId == 2)
                {
                    // A count below 1 leaves the header title null.
                    if(i1 == 1)
                        artistgroup.header.title = (new StringBuilder(String.valueOf(ctrackinfo.m_sAlbum))).append(" (").append(i1).append(" ").append(owner.getResources().getString(R.string.strSong)).append(")").toString();
                    else
                    if(i1 > 1)
                        artistgroup.header.title = (new StringBuilder(String.valueOf(ctrackinfo.m_sAlbum))).append(" (").append(i1).append(" ").append(owner.getResources().getString(R.string.strSongs)).append(")").toString();
                } else
                if(AudioArtistUI.playListId == 3)
                {
                    if(i1 == 1)
                        artistgroup.header.title = (new StringBuilder(String.valueOf(ctrackinfo.m_sGenre))).append(" (").append(i1).append(" ").append(owner.getResources().getString(R.string.strSong)).append(")").toString();
                    else
                    if(i1 > 1)
                        artistgroup.header.title = (new StringBuilder(String.valueOf(ctrackinfo.m_sGenre))).append(" (").append(i1).append(" ").append(owner.getResources().getString(R.string.strSongs)).append(")").toString();
                }
                groups.add(artistgroup);
            }

        } else
        {
            Toast.makeText(context, (new StringBuilder("No tracks found in ")).append(AudioArtistUI.playListName).append(" playlist").toString(), Toast.LENGTH_SHORT).show();
            owner.setResult(-999);
            owner.finish();
        }
    }

    public final Object getChild(int i, int j)
    {
        List list = ((ArtistGroup)groups.get(i)).children;
        // ArtistGroup always creates its list, so null only happens if children is reset
        // elsewhere.
        if(list == null)return null;
        return list.get(j);
    }

    public final long getChildId(int i, int j)
    {
        // Child ids are positions, so they stay stable only while the list stays the same.
        return j;
    }

    public final View getChildView(int i, int j, boolean flag, View view, ViewGroup viewgroup)
    {
        if(view == null)
            view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.artist_child, null);
        ArtistItem artistitem = (ArtistItem)getChild(i, j);
        TextView textview = (TextView)view.findViewById(R.id.artist_text);
        ImageView imageview = (ImageView)view.findViewById(R.id.artist_image);
        textview.setText(artistitem.title);
        String s = owner.commands.Pellatia_Command_GetTrackInfo(artistitem.trackId, 7, "");
        // Field 7 is the picture path, and R.drawable.album is passed along with it.
        CTrackInfo.loadAlbumArt(context, R.drawable.album, s, imageview);
        return view;
    }

    public final int getChildrenCount(int i)
    {
        List list = ((ArtistGroup)groups.get(i)).children;
        if(list == null)
            return 0;
        else
            return list.size();
    }

    public final Object getGroup(int i)
    {
        return ((ArtistGroup)groups.get(i)).header;
    }

    public final int getGroupCount()
    {
        return groups.size();
    }

    public final long getGroupId(int i)
    {
        return i;
    }

    public final View getGroupView(int i, boolean flag, View view, ViewGroup viewgroup)
    {
        if(view == null)
            view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.artist_group, null);
        ArtistItem artistitem = (ArtistItem)getGroup(i);
        TextView textview = (TextView)view.findViewById(R.id.artist_grouptext);
        textview.setText(artistitem.title);
        return view;
    }

    /**
     * Stable ids are claimed, but group and child ids are only positions.
     */
    public final boolean hasStableIds()
    {
        return true;
    }

    public final boolean isChildSelectable(int i, int j)
    {
        return true;
    }

}
