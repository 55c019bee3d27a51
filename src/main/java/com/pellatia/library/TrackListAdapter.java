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
 * Shows FavoriteTrackListUI's static track list. getCount uses trackCount, so trackIds needs at
 * least that many entries.
 */
final class TrackListAdapter extends BaseAdapter
{
  private LayoutInflater inflater;
  private Context context;

  public TrackListAdapter(Context paramContext)
  {
    this.inflater = LayoutInflater.from(paramContext);
    this.context = paramContext;
  }

  public final int getCount()
  {
	return FavoriteTrackListUI.trackCount;
  }

  public final Object getItem(int paramInt)
  {
    return Integer.valueOf(paramInt);
  }

  public final long getItemId(int paramInt)
  {
    return paramInt;
  }

  public final View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
  {
    AudioItemHolder localObject;
    if (paramView == null)
    {
      paramView = this.inflater.inflate(R.layout.track_list, null);
      localObject = new AudioItemHolder();
      localObject.titleText = ((TextView)paramView.findViewById(R.id.iMetadata));
      localObject.detailText = ((TextView)paramView.findViewById(R.id.iTitle));
      localObject.iconImage = ((ImageView)paramView.findViewById(R.id.iImage));
      paramView.setTag(localObject);
    }
    else
    {
      localObject = (AudioItemHolder)paramView.getTag();
    }
    // Fills the shared static trackInfo, so the title and metadata must be read before the next
    // lookup.
    FavoriteTrackListUI.framework.Pellatia_Command_GetTrackInfo(((Integer)FavoriteTrackListUI.trackIds.get(paramInt)).intValue(), FavoriteTrackListUI.trackInfo);
    localObject.detailText.setText(FavoriteTrackListUI.trackInfo.m_sTitle);
    localObject.titleText.setText(FavoriteTrackListUI.trackInfo.getTotalTimeText());
    String str = FavoriteTrackListUI.framework.Pellatia_Command_GetTrackInfo(((Integer)FavoriteTrackListUI.trackIds.get(paramInt)).intValue(), 7, "");
    // Null or empty artwork paths both fall back to the default bitmap.
    if (str == null)
      localObject.iconImage.setImageBitmap(FavoriteTrackListUI.defaultArtwork);
    else if (str.length() == 0)
      localObject.iconImage.setImageBitmap(FavoriteTrackListUI.defaultArtwork);
    else
      CTrackInfo.loadAlbumArt(this.context, R.drawable.playlist72, str, localObject.iconImage);
    return paramView;
  }
}
