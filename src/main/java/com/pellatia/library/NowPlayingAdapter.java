/*
 * Lists the now-playing tracks from NowPlayingUI's static state, one row per track id in
 * displayOrder. For each row, getView loads the track's info into the shared
 * NowPlayingUI.trackInfo object and picks the secondary text from actualPlaylistId. It then
 * highlights the row whose id matches the last played track id stored in preferences, and loads
 * art or falls back to the shared artwork bitmap.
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
import com.pellatia.utils.LastPlayedTrack;
import com.pellatia.wp.R;

/**
 * Shows the tracks in displayOrder; nTrackCount must not exceed that list's size.
 */
final class NowPlayingAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private Context context;

	public NowPlayingAdapter (Context context)
	{
		inflater = LayoutInflater.from (context);
		this.context = context;
	}

	@Override
	public int getCount ()
	{
		return NowPlayingUI.nTrackCount;
	}

	@Override
	public Object getItem (int position)
	{
		// Returns the track id at that position, unlike getItemId, which returns the position.
		return NowPlayingUI.displayOrder.get (position);
	}

	@Override
	public long getItemId (int position)
	{
		return position;
	}

	@Override
	public View getView (int position, View convertView, final ViewGroup parent)
	{
		TrackItemHolder holder;

		if (convertView == null) 
		{
			holder = new TrackItemHolder();
			
			convertView = inflater.inflate(R.layout.track_list, null);
			
			//Assign the text to the first text view displayed on the UI...
			holder.metadataText = (TextView) convertView.findViewById (R.id.iMetadata);

			//Assign the text to the second text view displayed on the UI.
			holder.titleText = (TextView) convertView.findViewById (R.id.iTitle);

			//Assign the image to the first image view displayed on the UI.
			holder.image = (ImageView) convertView.findViewById (R.id.iImage);

			convertView.setTag (holder);
		}
		else 
		{
            holder = (TrackItemHolder)convertView.getTag ();
        }

		// displayOrder must hold Integer values; the cast and unboxing fail on anything else.
		holder.trackId = (Integer) NowPlayingUI.displayOrder.get(position);
		// trackInfo is one shared object overwritten for each row, so its fields are read right
		// after this call.
		NowPlayingUI.commandFramework.Pellatia_Command_GetTrackInfo(holder.trackId, NowPlayingUI.trackInfo);
		holder.titleText.setText (NowPlayingUI.trackInfo.m_sTitle);

		// Each group of three ids selects one metadata field; any id outside the nine listed falls
		// through to the total time text, so id 4 shows the duration.
		if ((NowPlayingUI.actualPlaylistId == 1)
				|| (NowPlayingUI.actualPlaylistId == 9)
				|| (NowPlayingUI.actualPlaylistId == 15))
		{
			holder.metadataText.setText (NowPlayingUI.trackInfo.m_sArtist);
		}
		else if ((NowPlayingUI.actualPlaylistId == 2) 
				|| (NowPlayingUI.actualPlaylistId == 10)
				|| (NowPlayingUI.actualPlaylistId == 16))
		{
			holder.metadataText.setText (NowPlayingUI.trackInfo.m_sAlbum);
		}
		else if ((NowPlayingUI.actualPlaylistId == 3)
				|| (NowPlayingUI.actualPlaylistId == 11)
				|| (NowPlayingUI.actualPlaylistId == 17))
		{
			holder.metadataText.setText (NowPlayingUI.trackInfo.m_sGenre);
		}
		else
		{
			holder.metadataText.setText (NowPlayingUI.trackInfo.getTotalTimeText ());
		}
				
		//Set the current Music to Blue Color
		String lastPlayedTrackIDName = "lptTrackId";
		int lastPlayedId = LastPlayedTrack.getIntValue(lastPlayedTrackIDName, NowPlayingUI.prefs);
		// Both colours are set on every call because a recycled row may still carry the blue of an
		// earlier match. playingPosition is updated only when the matching row is drawn.
		if (lastPlayedId == holder.trackId)
		{
			holder.titleText.setTextColor (context.getResources ().getColor (R.color.ThemeBlue));
			holder.metadataText.setTextColor (context.getResources ().getColor (R.color.ThemeBlue));

			// Save the position of the now playing item.
			NowPlayingUI.playingPosition = position;
		}
		else
		{
			holder.titleText.setTextColor (context.getResources ().getColor (R.color.white));
			holder.metadataText.setTextColor (context.getResources ().getColor (R.color.white));
		}

		String art = NowPlayingUI.commandFramework.Pellatia_Command_GetTrackInfo(holder.trackId, 7, "");			

		// Null or empty art both use NowPlayingUI.artwork; a non-empty string is loaded with 0 as
		// the resource argument.
		if (art == null)
		{
			holder.image.setImageBitmap(NowPlayingUI.artwork);
		}
		else
		{
			if (art.length() == 0)
			{
				holder.image.setImageBitmap(NowPlayingUI.artwork);
			}
			else
			{
				CTrackInfo.loadAlbumArt(context, 0, art, holder.image);
			}
		}

		return convertView;
	}
}
