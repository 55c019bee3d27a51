/*
 * Supplies the rows of the add-to-favorites checklist from static state in FavoriteAddUI: trackIds
 * gives the row count and the ids, and checkedStates gives the checkbox states. Position 0 is a
 * "Check All" row. Every other row shows its track's title and is locked when it holds the track
 * last played from this playlist.
 */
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

final class FavoriteAddAdapter extends BaseAdapter
{
	private LayoutInflater inflater;

	public FavoriteAddAdapter(Context context)
	{
		this.inflater = LayoutInflater.from(context);
	}

	public final int getCount()
	{
		// Row 0 is counted too, so trackIds and checkedStates must each hold an entry for it.
		return FavoriteAddUI.trackIds.size();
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
		FavoriteAddViewHolder holder;
		if (convertView == null)
		{
			convertView = this.inflater.inflate(R.layout.fav_tracklist, null);
			holder = new FavoriteAddViewHolder();
			holder.checkBox = ((CheckBox)convertView.findViewById(R.id.favadd_checkbox));
			holder.title = ((TextView)convertView.findViewById(R.id.favadd_title));
			holder.image = ((ImageView)convertView.findViewById(R.id.favadd_image));
			convertView.setTag(holder);
		}
		else
		{
			holder = (FavoriteAddViewHolder)convertView.getTag();
		}
		if (position == 0)
		{
			holder.title.setText("Check All");
		}
		else
		{
			// Track details are written into the shared FavoriteAddUI.trackInfo object and read
			// straight back, so that object holds only the row drawn most recently.
			FavoriteAddUI.framework.Pellatia_Command_GetTrackInfo(((Integer)FavoriteAddUI.trackIds.get(position)).intValue(), FavoriteAddUI.trackInfo);
			holder.title.setText(FavoriteAddUI.trackInfo.m_sTitle);
			if (FavoriteAddUI.hasPlayingTrack)
			{
				int lastPlayedId = LastPlayedTrack.getIntValue("lptTrackId", FavoriteAddUI.preferences);
				String lastPlaylistName = LastPlayedTrack.getStringValue("PlayListName", FavoriteAddUI.preferences);
				// A row is locked only when both the last-played id and the playlist name match.
				// For example, if the track last played from this playlist is at position 4, its
				// checkbox is disabled and lockedPosition becomes 4, and
				// FavoriteAddItemClickListener then ignores taps on that row.
				if ((lastPlayedId == ((Integer)FavoriteAddUI.trackIds.get(position)).intValue()) && (lastPlaylistName.compareTo(FavoriteAddUI.playlistName) == 0))
				{
					holder.checkBox.setEnabled(false);
					FavoriteAddUI.lockedPosition = position;
				}
				else
				{
					holder.checkBox.setEnabled(true);
				}
			}
		}
		holder.image.setImageResource(R.drawable.playlist);
		holder.checkBox.setChecked(((Boolean)FavoriteAddUI.checkedStates.get(position)).booleanValue());
		holder.title.setGravity(Gravity.CENTER_VERTICAL);
		return convertView;
	}
}
