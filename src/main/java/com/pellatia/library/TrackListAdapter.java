/*
 * Draws each row of the favorites track list from static FavoriteTrackListUI state. The title and
 * total time come from the shared trackInfo object, and an artwork string picks the icon. The
 * holder stored as the row's tag is what EditTrackClickListener later reads the title from.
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

final class TrackListAdapter extends BaseAdapter
{
  private LayoutInflater inflater;
  private Context context;

  public TrackListAdapter(Context context)
  {
    this.inflater = LayoutInflater.from(context);
    this.context = context;
  }

  public final int getCount()
  {
	// The count comes from trackCount while getView indexes trackIds, so the two must be kept the
	// same size, as SortPlaylistTask does when it rebuilds them.
	return FavoriteTrackListUI.trackCount;
  }

  public final Object getItem(int position)
  {
    return Integer.valueOf(position);
  }

  public final long getItemId(int position)
  {
    return position;
  }

  public final View getView(int position, View convertView, ViewGroup parent)
  {
    AudioItemHolder holder;
    if (convertView == null)
    {
      convertView = this.inflater.inflate(R.layout.track_list, null);
      holder = new AudioItemHolder();
      holder.metadataText = ((TextView)convertView.findViewById(R.id.iMetadata));
      holder.titleText = ((TextView)convertView.findViewById(R.id.iTitle));
      holder.iconImage = ((ImageView)convertView.findViewById(R.id.iImage));
      convertView.setTag(holder);
    }
    else
    {
      holder = (AudioItemHolder)convertView.getTag();
    }
    FavoriteTrackListUI.framework.Pellatia_Command_GetTrackInfo(((Integer)FavoriteTrackListUI.trackIds.get(position)).intValue(), FavoriteTrackListUI.trackInfo);
    holder.titleText.setText(FavoriteTrackListUI.trackInfo.m_sTitle);
    holder.metadataText.setText(FavoriteTrackListUI.trackInfo.getTotalTimeText());
    // The string returned for info field 7 decides the icon: null or empty shows defaultArtwork,
    // and anything else is passed to CTrackInfo.loadAlbumArt together with the playlist72
    // drawable.
    String art = FavoriteTrackListUI.framework.Pellatia_Command_GetTrackInfo(((Integer)FavoriteTrackListUI.trackIds.get(position)).intValue(), 7, "");
    if (art == null)
      holder.iconImage.setImageBitmap(FavoriteTrackListUI.defaultArtwork);
    else if (art.length() == 0)
      holder.iconImage.setImageBitmap(FavoriteTrackListUI.defaultArtwork);
    else
      CTrackInfo.loadAlbumArt(this.context, R.drawable.playlist72, art, holder.iconImage);
    return convertView;
  }
}
