/*
 * Builds a summary for every title in the sub-list string array, reads each one's enabled flag
 * from default shared preferences, and serves only the enabled ones to a grid. The constructor
 * fills allTabs and selectedTabs once, so a preference change shows only in a new adapter. getView
 * then sizes each cell's image from the current display size and rotation and binds the tab's
 * title and icon.
 */
package com.pellatia.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellatia.wp.R;

import java.util.ArrayList;
import java.util.List;

// Grid adapter for the audio library tabs that are enabled in the preferences.
public final class AudioGridAdapter extends BaseAdapter
{
	private Audio audio;
	private Context context;
	private String[] titles;
	private List allTabs;
	/**
	 * Enabled tabs in title order, and grid positions index this list: with prefKeyTab2 off, grid
	 * position 1 shows titles[2].
	 */
	List selectedTabs;
	
    public AudioGridAdapter (Audio audio, Context context)
    {
    	this.audio = audio;
		this.context = context;
		
		titles = audio.getResources ().getStringArray (R.array.strarrSubList);

		allTabs = new ArrayList ();
		selectedTabs = new ArrayList ();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		for (int i = 0; i < titles.length; i++)
		{
			TrackSummary tabSummary = new TrackSummary ();
			
			tabSummary.text = titles[i];
			tabSummary.playlistId = i;
			tabSummary.enabled = prefs.getBoolean ("prefKeyTab"+(i+1), true); //added + 1 bcz position starts with 0
			
			// Only positions 0 to 3 get an icon; any later title keeps the default iconId.
			if (i == 1)
				tabSummary.iconId = R.drawable.artist;
			else if (i == 2)
				tabSummary.iconId = R.drawable.album;
			else if (i == 3) 
				tabSummary.iconId = R.drawable.genre;
			else if (i == 0) 
				tabSummary.iconId = R.drawable.title;
				
			allTabs.add (tabSummary);
			
			if (tabSummary.enabled)
				selectedTabs.add (tabSummary);
		}
    }

    @Override
	public int getCount() 
    {

    	return selectedTabs.size();
    }

	@Override
	public Object getItem(int position) 
	{
		// Returns the boxed position, not the tab summary, so callers must look up selectedTabs
		// themselves.
		return  position;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder holder;

		if (convertView == null) 
		{
			// inflate the grid cell layout
			convertView = audio.getLayoutInflater().inflate(R.layout.audio, null);
			holder = new ViewHolder();

			// map to grid UI
			holder.titleView = (TextView) convertView.findViewById(R.id.audio_text);
			holder.imageView = (ImageView) convertView.findViewById(R.id.audio_image);
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			// store the holder, for smoothness.
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag ();
		}

		// get display dimension
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int rotation = display.getOrientation();

		int h, w;
		// Width is split in four on rotation 90 or 270 and in two otherwise. In portrait 480x800
		// this gives a width of 240 and a height of (800-400)/2-30 = 170; in landscape 800x480 it
		// gives 200 and 480/4-15 = 105.
		if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) 
		{
			// landscape mode
			h = display.getHeight() / 4 - 15;
			w = display.getWidth() / 4;
		}
		else 
		{
			// portrait mode
			h = ((display.getHeight() - display.getHeight() / 2) / 2) - 30;
			w = display.getWidth() / 2;
		}

		// center align (horizontal, vertical)
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
		// The size is reapplied on every call because a recycled cell may have been sized for
		// another rotation.
		holder.imageView.setLayoutParams(params);
		
		// bind the tab's title and icon
		TrackSummary tab = (TrackSummary) selectedTabs.get(position);
		holder.titleView.setText(tab.text);
		holder.imageView.setImageResource(tab.iconId);

		// debug
		return convertView;
	}
}
