package com.pellatia.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellatia.utils.CTrackInfo;
import com.pellatia.wp.R;

/**
 * Lists the built-in and favorite play lists, each with its track count.
 */
final class FavoriteListAdapter extends BaseAdapter
{
	// Member Variables
	private LayoutInflater inflater;
	private Context context;

	// Constructor
	public FavoriteListAdapter (Context context)
	{
		inflater = LayoutInflater.from (context);
		this.context = context;
	}

	@Override
	public int getCount ()
	{
		// Rows cover both lists; getPlaylistName and getPlaylistId map a position onto either one.
		return FavoriteUI.favoritePlaylists.size () + FavoriteUI.builtInPlaylists.size ();
	}

	@Override
	public Object getItem (int position)
	{
		return position;
	}

	@Override
	public long getItemId (int position)
	{
		return position;
	}

	@Override
	public View getView (int position, View convertView, final ViewGroup parent)
	{
		FavoriteItemHolder holder;

		if (convertView == null) 
		{
			holder = new FavoriteItemHolder();
			
			convertView = inflater.inflate (R.layout.library_main, null);
			
			//Assign the text to the first text view displayed on the UI...
			holder.text = (TextView) convertView.findViewById (R.id.LibText); 

			//Assign the image to the first image view displayed on the UI.
			holder.image = (ImageView) convertView.findViewById (R.id.LibImage);
			
			convertView.setTag (holder);
		}
		else 
		{
            holder = (FavoriteItemHolder)convertView.getTag();
        }

		String playlistName = FavoriteUI.getPlaylistName (position);
		
		int playlistId = FavoriteUI.getPlaylistId (position);
	
		// The count is queried each time a row is bound, so it stays current.
		int trackCount = FavoriteUI.commandFramework.Pellatia_Command_GetTrackCount (playlistId, playlistName);
	
		// Use the singular label for zero or one track.
		if(trackCount == 0 || trackCount == 1)
		{
			holder.text.setText (playlistName + "\n" + trackCount + " " + convertView.getResources ().getString (R.string.strSong));
		}
		else
		{
			holder.text.setText (playlistName + "\n" + trackCount + " " + convertView.getResources ().getString (R.string.strSongs));
		}
		
		// Load the default play list artwork.
		Bitmap defaultArtBitmap = BitmapFactory.decodeResource (convertView.getResources(), R.drawable.playlist72);

		// If decoding fails, the drawable is shown unscaled.
		if (defaultArtBitmap != null)
		{
			// Call this to scale the bitmap depending on the resolution of the device.
			Bitmap scaledArtBitmap = Bitmap.createScaledBitmap (defaultArtBitmap, CTrackInfo.getScaledArtWidth (context), CTrackInfo.getScaledArtHeight (context), true);
			holder.image.setImageBitmap (scaledArtBitmap);
	
			// Recycle the defaultArtBitmap variable, as it is no longer used, unless the scale
			// returned it.
			if (scaledArtBitmap != defaultArtBitmap)
				defaultArtBitmap.recycle ();
		}
		else
		{
			holder.image.setImageResource (R.drawable.playlist72);
		}

		return convertView;
	}
}
