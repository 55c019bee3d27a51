package com.pellatia.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellatia.utils.CTrackInfo;
import com.pellatia.wp.R;

/**
 * List adapter whose row count is the static TrackListUI.trackCount. Rows resolve their track ids
 * through visibleTrackIds, which must hold at least that many entries.
 */
final class TrackListAdapter2 extends BaseAdapter
{

    private Context context;
    private LayoutInflater inflater;

    public TrackListAdapter2(Context context)
    {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public final int getCount()
    {
        return TrackListUI.trackCount;
    }

    public final Object getItem(int i)
    {
        return Integer.valueOf(i);
    }

    public final long getItemId(int i)
    {
        return i;
    }

    public final View getView(int i, View view, ViewGroup viewgroup)
    {
        // Reuses the recycled row's holder to avoid inflating a view and calling findViewById on
        // every bind.
        TrackViewHolder trackviewholder;
        if(view == null)
        {
            view = inflater.inflate(R.layout.track_list, null);
            trackviewholder = new TrackViewHolder();
            trackviewholder.metadataView = (TextView)view.findViewById(R.id.iMetadata);
            trackviewholder.titleView = (TextView)view.findViewById(R.id.iTitle);
            trackviewholder.imageView = (ImageView)view.findViewById(R.id.iImage);
            view.setTag(trackviewholder);
        } else
        {
            trackviewholder = (TrackViewHolder)view.getTag();
        }
        // Fills the shared static trackInfo, so binding rows is only sound on a single thread.
        TrackListUI.commandFramework.Pellatia_Command_GetTrackInfo(((Integer)TrackListUI.visibleTrackIds.get(i)).intValue(), TrackListUI.trackInfo);
        trackviewholder.titleView.setText(TrackListUI.trackInfo.m_sTitle);
        // The playlist id picks the second line: artist for 1, 9 and 15; album for 2, 10 and 16;
        // genre for 3, 11 and 17; track duration for every other id.
        if(TrackListUI.playlistId == 1 || TrackListUI.playlistId == 9 || TrackListUI.playlistId == 15)
            trackviewholder.metadataView.setText(TrackListUI.trackInfo.m_sArtist);
        else
        if(TrackListUI.playlistId == 2 || TrackListUI.playlistId == 10 || TrackListUI.playlistId == 16)
            trackviewholder.metadataView.setText(TrackListUI.trackInfo.m_sAlbum);
        else
        if(TrackListUI.playlistId == 3 || TrackListUI.playlistId == 11 || TrackListUI.playlistId == 17)
            trackviewholder.metadataView.setText(TrackListUI.trackInfo.m_sGenre);
        else
            trackviewholder.metadataView.setText(TrackListUI.trackInfo.getTotalTimeText());
        // Field 7 is the picture path. When it is null or empty, the default albumArt bitmap is
        // shown.
        String picture = TrackListUI.commandFramework.Pellatia_Command_GetTrackInfo(((Integer)TrackListUI.visibleTrackIds.get(i)).intValue(), 7, "");
        if (picture == null)
            trackviewholder.imageView.setImageBitmap(TrackListUI.albumArt);
        else
        if(picture.length() == 0)
            trackviewholder.imageView.setImageBitmap(TrackListUI.albumArt);
        else
            CTrackInfo.loadAlbumArt(context, 0, picture, trackviewholder.imageView);
        return view;
    }
}
