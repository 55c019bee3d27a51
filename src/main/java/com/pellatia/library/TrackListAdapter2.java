/*
 * Feeds track rows to a list from static state on TrackListUI: the row count, the visible track
 * ids, a shared CTrackInfo buffer and a fallback art bitmap. Each row is filled on demand by
 * asking the native command layer for that track's info, and only the inflated views are reused.
 */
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
        // The count comes from trackCount while the rows read visibleTrackIds, so every position
        // below trackCount must exist in visibleTrackIds.
        return TrackListUI.trackCount;
    }

    public final Object getItem(int position)
    {
        // Items are just the boxed positions.
        return Integer.valueOf(position);
    }

    public final long getItemId(int position)
    {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent)
    {
        TrackViewHolder holder;
        // Only new rows inflate their views and cache them in a TrackViewHolder tag. Recycled rows
        // reuse that tag.
        if(convertView == null)
        {
            convertView = inflater.inflate(R.layout.track_list, null);
            holder = new TrackViewHolder();
            holder.metadataView = (TextView)convertView.findViewById(R.id.iMetadata);
            holder.titleView = (TextView)convertView.findViewById(R.id.iTitle);
            holder.imageView = (ImageView)convertView.findViewById(R.id.iImage);
            convertView.setTag(holder);
        } else
        {
            holder = (TrackViewHolder)convertView.getTag();
        }
        // Overwrites the shared TrackListUI.trackInfo for this row, so its fields describe this
        // track only until the next getView call.
        TrackListUI.commandFramework.Pellatia_Command_GetTrackInfo(((Integer)TrackListUI.visibleTrackIds.get(position)).intValue(), TrackListUI.trackInfo);
        holder.titleView.setText(TrackListUI.trackInfo.m_sTitle);
        // The second line depends on the playlist id. Ids 1, 9 and 15 show the artist, ids 2, 10
        // and 16 the album, ids 3, 11 and 17 the genre, and any other id shows the total time.
        if(TrackListUI.playlistId == 1 || TrackListUI.playlistId == 9 || TrackListUI.playlistId == 15)
            holder.metadataView.setText(TrackListUI.trackInfo.m_sArtist);
        else
        if(TrackListUI.playlistId == 2 || TrackListUI.playlistId == 10 || TrackListUI.playlistId == 16)
            holder.metadataView.setText(TrackListUI.trackInfo.m_sAlbum);
        else
        if(TrackListUI.playlistId == 3 || TrackListUI.playlistId == 11 || TrackListUI.playlistId == 17)
            holder.metadataView.setText(TrackListUI.trackInfo.m_sGenre);
        else
            holder.metadataView.setText(TrackListUI.trackInfo.getTotalTimeText());
        String picture = TrackListUI.commandFramework.Pellatia_Command_GetTrackInfo(((Integer)TrackListUI.visibleTrackIds.get(position)).intValue(), 7, "");
        // A null or empty path falls back to the shared TrackListUI.albumArt bitmap. Otherwise the
        // art is loaded with placeholder resource 0.
        if (picture == null)
            holder.imageView.setImageBitmap(TrackListUI.albumArt);
        else
        if(picture.length() == 0)
            holder.imageView.setImageBitmap(TrackListUI.albumArt);
        else
            CTrackInfo.loadAlbumArt(context, 0, picture, holder.imageView);
        return convertView;
    }
}
