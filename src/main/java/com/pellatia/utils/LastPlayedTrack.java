/*
 * Keeps details of the last played track in shared preferences and paints them into an activity's
 * audio views. saveFromIntent copies intent extras into preferences, clearPreferences resets them,
 * and updateViews reads the default shared preferences to set the playlist name, the track title
 * and the play and playlist icons. The instance part only holds a title, a drawable and a click
 * listener. setupClick puts a PlaylistReturnListener on a layout and registers the activity as
 * AudioService's playback listener.
 */
package com.pellatia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellatia.library.AudioService;
import com.pellatia.wp.R;

public class LastPlayedTrack {
	
	@SuppressWarnings("deprecation")
	private Drawable drawable;
	private View.OnClickListener clickListener;
	private String title;
	
	final public String getTitle() {
		return title;
	}
	
	final public void setDrawable(@SuppressWarnings("deprecation") Drawable drawable) {
		this.drawable = drawable;
	}

	final public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	final public void setTitle(String title) {
		this.title = title;
	}
	
	@SuppressWarnings({ "deprecation" })
	final public Drawable getDrawable() {
		return drawable;
	}

	final public View.OnClickListener getClickListener() {
		return clickListener;
	}
	
	public static boolean isPresent(SharedPreferences prefs) {
		// Only the presence flag is checked; other keys may still hold values.
		return prefs.getBoolean("LastPlayedTrackInfoPresent", false);
	}
	
	public static void clearPreferences(SharedPreferences prefs) {
		SharedPreferences.Editor eds = prefs.edit();
		// Resets every key; the track id becomes -1 here, while saveFromIntent turns a missing id
		// into 0.
		eds.putBoolean("LastPlayedTrackInfoPresent", false);
		eds.putInt("lptResumeTime", 0);
		eds.putInt("lptTrackId", -1);
		eds.putInt("PlayListId", 0);
		eds.putInt("IndexNo", 0);
		eds.putString("PlayListName", "");
		eds.putString("lptTitle", "");
		eds.putString("lptArtist", "");
		eds.putString("lptAlbum", "");
		eds.commit();
	}

	public static int saveFromIntent(Intent i, SharedPreferences prefs) {
		
		SharedPreferences.Editor eds = prefs.edit();
		// The flag is set true whatever extras the intent carries; missing int extras become 0,
		// and getStringExtra gives null for a missing string extra.
		eds.putBoolean("LastPlayedTrackInfoPresent", true);
		eds.putInt("lptResumeTime", i.getIntExtra("lptResumeTime", 0));
		eds.putInt("lptTrackId", i.getIntExtra("lptTrackId", 0));
		
		eds.putInt("PlayListId", i.getIntExtra("PlayListId", 0));
		eds.putInt("IndexNo", i.getIntExtra("IndexNo", 0));
		eds.putString("PlayListName", i.getStringExtra("PlayListName"));
        
		eds.putString("lptTitle", i.getStringExtra("lptTitle"));
		eds.putString("lptArtist", i.getStringExtra("lptArtist"));
		eds.putString("lptAlbum", i.getStringExtra("lptAlbum"));

		// commit writes synchronously, so the values are stored before this method returns.
		eds.commit();
		
		return 0;
	}
	
	public static int getIntValue(String key, SharedPreferences prefs) {
		return prefs.getInt(key, 0);
	}
	
	public static String getStringValue(String key, SharedPreferences prefs) {
		return prefs.getString(key,"");
	}

	@SuppressWarnings("deprecation")
	public static void updateViews(Activity a) {
		
		// Get a handle to the shared preferences
		SharedPreferences lptPrefs = PreferenceManager.getDefaultSharedPreferences(a);
		
		// Read once and used both for trimming the playlist name and for choosing the playlist
		// icon.
		int pl_id = lptPrefs.getInt("PlayListId", 0);
		
		// Playlist name
		TextView txtPL = (TextView) a.findViewById(R.id.audio_txtPlaylist);
		if (txtPL != null) {
		
			String playListName = lptPrefs.getString("PlayListName", "");
			// Playlist id 13 skips trimming and shows the stored name as is.
			if (pl_id != 13) {
				
				// Keep only the text between the first and the last " ("
				int idx1 = playListName.indexOf(" (");
				int idx2 = playListName.lastIndexOf(" (");
				
				if (idx2 != -1 && idx1 != -1) {
					if (idx2 != idx1) {
						// For "Mix (Rock) (12)", idx1 is 3 and idx2 is 10, so the result is
						// "Rock)"; with a single " (" both indexes match and the name is kept
						// whole.
						playListName = playListName.substring(idx1 + 2, idx2);
					}
				}
			}
			txtPL.setText(playListName);
			
		}
		
		TextView txtTrack = (TextView) a.findViewById(R.id.audio_txtTrack);
		if (txtTrack != null) {
			// Lets a long title be scrolled inside the text view.
			txtTrack.setMovementMethod(new ScrollingMovementMethod());
			txtTrack.setText(lptPrefs.getString("lptTitle", ""));
		}

		// With no saved track, both icons are blanked instead of being chosen.
		if (LastPlayedTrack.isPresent(lptPrefs) == false) {
			// Also clear the images
			ImageView ivb0 = (ImageView) a.findViewById(R.id.audio_ivPlay);
			if (ivb0 != null)
				ivb0.setImageBitmap(null);
			
			ImageView ivb1 = (ImageView) a.findViewById(R.id.audio_ivPlaylist);
			if (ivb1 != null)
				ivb1.setImageBitmap(null);
			
		} else {
		
			ImageView iv = (ImageView) a.findViewById(R.id.audio_ivPlay);
			
			if (iv != null) {
				boolean isPlaybackOn = lptPrefs.getBoolean("IsPlaybackOn", false);
			
				if (isPlaybackOn) {
					iv.setImageResource(R.drawable.lpt_play);
			
				} else {
					iv.setImageResource(R.drawable.lpt_pause);
			
				}
			}
			
			iv = (ImageView) a.findViewById(R.id.audio_ivPlaylist);
			if (iv != null) {
				int id;
				// Ids 1 and 15, 2 and 16, 3 and 17 share icons and 0 gets the title icon; any
				// other id above 14 gets the folder icon, e.g. 20, while the rest, e.g. 5, 13 or a
				// negative id, get favorites.
				switch(pl_id) {
				
				case 1:
				case 15:
					id = R.drawable.artist;
					break;
				case 2:
				case 16:
					id = R.drawable.album;
					break;
				case 3:
				case 17:
					id = R.drawable.genre;
					break;
				case 0:
					id = R.drawable.title;
					break;
				default:
					id = pl_id > 14 ? R.drawable.folderview72 : R.drawable.favorites;
					break;
				}
				
				iv.setImageResource(id);
			}
		
		}
	}
	
	public static void setupClick(Context context, int resId) {
		// Requires context to be an Activity that also implements TrackSelectListener, or the
		// casts throw ClassCastException; an id with no matching layout leaves rl null and throws
		// NullPointerException.
		RelativeLayout rl = (RelativeLayout) ((Activity)context).findViewById(resId);
		rl.setOnClickListener(new PlaylistReturnListener(context));
		AudioService.setPlaybackListener((TrackSelectListener) context);
	}
}
