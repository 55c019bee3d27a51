/*
 * Drives a two-level list held in LibraryUI's static state. navigate records the chosen row, moves
 * the level and swaps in the string array for that level, and getView shows each name with an icon
 * picked by level and position. The adapter and LibraryUI share navigationLevel, selectionIndices
 * and playlistNames, so a change to any of them elsewhere alters what is shown.
 */
package com.pellatia.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellatia.wp.R;

final class LibraryListAdapter extends BaseAdapter
{
	private LayoutInflater inflater;
	private Context context;

	public LibraryListAdapter (Context context)
	{
		inflater = LayoutInflater.from (context);
		this.context = context;
	}

	/**
	 * Stores the position at the current level before moving, so navigationLevel must be a valid
	 * index into selectionIndices on entry. Returns true only when the move would pass level 1.
	 */
	public boolean navigate (int position, int direction)
	{
		boolean pastLastLevel = false;
		LibraryUI.selectionIndices[LibraryUI.navigationLevel] = position;
		LibraryUI.navigationLevel += direction;

		switch (LibraryUI.navigationLevel)
		{
		// A move past level 1 is undone and the list is left as it was, with no refresh; the
		// chosen row stays in selectionIndices[1].
		case 2:
			LibraryUI.navigationLevel = 1;
			pastLastLevel = true;
			return pastLastLevel;

		case 1:
			// Row 2 at the top level leads to the favorites list and any other row to the sub
			// list. For example, tapping row 2 with direction 1 sets selectionIndices[0] to 2 and
			// loads strarrFavList.
			if (LibraryUI.selectionIndices[0] != 2)
			{
				LibraryUI.playlistNames = context.getResources ().getStringArray (R.array.strarrSubList);
			}
			else
			{
				LibraryUI.playlistNames = context.getResources ().getStringArray (R.array.strarrFavList);
			}
			break;

		case 0:
			LibraryUI.playlistNames = context.getResources ().getStringArray (R.array.strarrMainList);
			break;

		default:
			break;
		}

		notifyDataSetChanged ();
		return pastLastLevel;
	}

	@Override
	public int getCount ()
	{
		return LibraryUI.playlistNames.length;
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
		LibraryItemHolder holder;

		if (convertView == null) 
		{
			holder = new LibraryItemHolder();
			
			convertView = inflater.inflate (R.layout.library_main, null);
			
			//Assign the text to the first text view displayed on the UI...
			holder.text = (TextView) convertView.findViewById (R.id.LibText); 

			//Assign the image to the first image view displayed on the UI.
			holder.image = (ImageView) convertView.findViewById (R.id.LibImage);
			
			convertView.setTag (holder);
		}
		else 
		{
            holder = (LibraryItemHolder)convertView.getTag();
        }

		holder.text.setText (LibraryUI.playlistNames[position]);

		// Positions with no matching case set no image, so a recycled row keeps its previous icon
		// and a new row keeps the layout's image.
		if (LibraryUI.navigationLevel == 1)
		{
			if (LibraryUI.selectionIndices[0] != 2)
			{
				if (position == 1)
				{
					holder.image.setImageResource (R.drawable.artist);
				}
				else if (position == 2)
				{
					holder.image.setImageResource (R.drawable.album);
				}
				else if (position == 0)
				{
					holder.image.setImageResource (R.drawable.title);
				}
				else if (position == 3)
				{
					holder.image.setImageResource (R.drawable.genre);
				}
			}
			else
			{
				holder.image.setImageResource (R.drawable.playlist);
			}
		}
		else if (LibraryUI.navigationLevel == 0)
		{
			if (position == 0)
			{
				holder.image.setImageResource (R.drawable.audio);
			}
			else if (position == 2)
			{
				holder.image.setImageResource (R.drawable.playlist);
			}
		}
		return convertView;
	}
}
