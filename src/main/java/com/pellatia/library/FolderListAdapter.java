/*
 * Shows one row per folder, reading the name, the track count and a representative track id from
 * FolderViewUI's static arrays at the same position. Each row gets the name with its song count,
 * an image from the track's art string or the shared fallback bitmap, and a second line with the
 * directory above the folder, derived from the track's path.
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

/**
 * Lists folders from the parallel arrays in FolderViewUI; iFolders must not exceed their
 * length.
 */
final class FolderListAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private Context context;

	public FolderListAdapter (Context context)
	{
		inflater = LayoutInflater.from (context);
		this.context = context;
	}

	@Override
	public int getCount ()
	{
		return FolderViewUI.iFolders;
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
		FolderItemHolder holder;

		if (convertView == null) 
		{
			holder = new FolderItemHolder();
			
			convertView = inflater.inflate (R.layout.library_main, null);
			
			//Assign the text to the first text view displayed on the UI...
			holder.text = (TextView) convertView.findViewById (R.id.LibText); 
			
			//Assign the image to the first image view displayed on the UI.
			holder.image = (ImageView) convertView.findViewById (R.id.LibImage);
			
			convertView.setTag (holder);
		}
		else 
		{
            holder = (FolderItemHolder)convertView.getTag ();
        }

		String folderText = FolderViewUI.strarrFolders[position];
		int trackCount = FolderViewUI.iarrFolderTrackCounts[position];
		
		// Zero and one both take the singular label, and no space precedes the parenthesis, so 3
		// tracks give name + "(3 " + strSongs + ")".
		if (trackCount == 0 || trackCount == 1)
		{
			folderText = folderText + "(" + trackCount + " " + convertView.getResources ().getString (R.string.strSong) + ")";
		}
		else
		{
			folderText = folderText + "(" + trackCount + " " + convertView.getResources ().getString (R.string.strSongs) + ")";
		}

		// A track of the folder, by its id, serves the art and path lookups.
		String art = FolderViewUI.oCommandFramework.Pellatia_Command_GetTrackInfo(FolderViewUI.iarrFolderTrackIds[position], 7, "");

		// Null or empty art both fall back to FolderViewUI.coverArt; only a non-empty string is
		// loaded, with folderview72 passed as the drawable.
		if (art == null)
		{
			holder.image.setImageBitmap(FolderViewUI.coverArt);
		}
		else
		{
			if (art.length() == 0)
			{
				holder.image.setImageBitmap(FolderViewUI.coverArt);
			}
			else
			{
				CTrackInfo.loadAlbumArt(context, R.drawable.folderview72, art, holder.image);
			}
		}

		String file_path = FolderViewUI.oCommandFramework.Pellatia_Command_GetTrackInfo(FolderViewUI.iarrFolderTrackIds[position], 0, art);

		if (file_path != null)
		{
			// Strips the media root, then two trailing segments. With strMediaPath "/sdcard",
			// "/sdcard/Music/Rock/a.mp3" becomes "/Music/Rock/a.mp3", then "/Music/Rock", then
			// "/Music". Note that replace drops every occurrence of the root, not only the leading
			// one.
			if (file_path.indexOf(FolderViewUI.strMediaPath) == 0)
			{
				file_path = file_path.replace(FolderViewUI.strMediaPath, "");
			}
	
			int lastIndexOfSlash = file_path.lastIndexOf("/");
			if (lastIndexOfSlash != -1)
			{
				file_path = file_path.substring(0, lastIndexOfSlash);
			}
			if (file_path.lastIndexOf("/") != -1)
			{
				file_path = file_path.substring(0, file_path.lastIndexOf("/"));
			}

			// A path cut down to nothing, as "/sdcard/a.mp3" becomes "", shows as the root "/".
			if (file_path.length() == 0)
			{
				file_path = "/";
			}
		}
		else
		{
			file_path = "/";
		}

		holder.text.setText(folderText + "\n" + file_path);

		return convertView;
	}
}
