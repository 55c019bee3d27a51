package com.pellatia.library;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellatia.utils.LastPlayedTrack;
import com.pellatia.wp.R;

/**
 * Row 0 is the "Check All" header and other rows are tracks. All state is read from FavoriteAddUI
 * static fields.
 */
final class FavoriteAddAdapter extends BaseAdapter
{
	private LayoutInflater inflater;

	public FavoriteAddAdapter(Context paramContext)
	{
		this.inflater = LayoutInflater.from(paramContext);
	}

	public final int getCount()
	{
		return FavoriteAddUI.trackIds.size();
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
		FavoriteAddViewHolder localFavoriteAddViewHolder;
		if (paramView == null)
		{
			paramView = this.inflater.inflate(R.layout.fav_tracklist, null);
			localFavoriteAddViewHolder = new FavoriteAddViewHolder();
			localFavoriteAddViewHolder.checkBox = ((CheckBox)paramView.findViewById(R.id.favadd_checkbox));
			localFavoriteAddViewHolder.title = ((TextView)paramView.findViewById(R.id.favadd_title));
			localFavoriteAddViewHolder.image = ((ImageView)paramView.findViewById(R.id.favadd_image));
			paramView.setTag(localFavoriteAddViewHolder);
		}
		else
		{
			localFavoriteAddViewHolder = (FavoriteAddViewHolder)paramView.getTag();
		}
		if (paramInt == 0)
		{
			localFavoriteAddViewHolder.title.setText("Check All");
		}
		else
		{
			FavoriteAddUI.framework.Pellatia_Command_GetTrackInfo(((Integer)FavoriteAddUI.trackIds.get(paramInt)).intValue(), FavoriteAddUI.trackInfo);
			localFavoriteAddViewHolder.title.setText(FavoriteAddUI.trackInfo.m_sTitle);
			if (FavoriteAddUI.hasPlayingTrack)
			{
				int i = LastPlayedTrack.getIntValue("lptTrackId", FavoriteAddUI.preferences);
				String str = LastPlayedTrack.getStringValue("PlayListName", FavoriteAddUI.preferences);
				// The last played track of this playlist gets a disabled checkbox and is recorded
				// as lockedPosition, which the click listener skips.
				if ((i == ((Integer)FavoriteAddUI.trackIds.get(paramInt)).intValue()) && (str.compareTo(FavoriteAddUI.playlistName) == 0))
				{
					localFavoriteAddViewHolder.checkBox.setEnabled(false);
					FavoriteAddUI.lockedPosition = paramInt;
				}
				else
				{
					localFavoriteAddViewHolder.checkBox.setEnabled(true);
				}
			}
		}
		localFavoriteAddViewHolder.image.setImageResource(R.drawable.playlist);
		// Recycled views are reset from checkedStates every time, so the stored list, not the old
		// view, holds the truth.
		localFavoriteAddViewHolder.checkBox.setChecked(((Boolean)FavoriteAddUI.checkedStates.get(paramInt)).booleanValue());
		localFavoriteAddViewHolder.title.setGravity(Gravity.CENTER_VERTICAL);
		return paramView;
	}
}
