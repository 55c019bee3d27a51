/*
 * Holds one track's display state in public fields and gathers static helpers for the player
 * screens. formatDuration builds every time string, computeThumbSize fixes the square edge that
 * each artwork helper scales to, and one cached bitmap is shared through a static field.
 * Preferences choose which player activity is named or launched, and initNativeLibrary stores its
 * native result in CCommandFramework's static flags.
 */
package com.pellatia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.pellatia.wp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class CTrackInfo
{
	public static final String TITLE = "TrackTitle";
	public static final String PLAYLIST_INDEX = "IndexNo";
	public static final String PLAYLIST_ID = "PlayListId";
	public static final String PLAYLIST_NAME = "PlayListName";
	public static final String strUnknownTitle = "";
	public static final String strUnknownArtist = "";
	public static final String strUnknownAlbum = "";
	public static final String strUnknownGenre = ""; 
	
	public int m_iTotalTime;
	public int m_hPlaylistIndex;
	public int m_iTrackPlayed;
	public int m_iElapsedTime;
	public String m_sTitle;
	public String m_sAlbum;
	public String m_sArtist;
	public String m_sGenre;
	public int m_iIsPlayed;
	public int m_iErrorCode;
	public int m_iTrackId;
	public int m_iUpdateDisplay;
	
	public static Bitmap m_bmpResourceThumbnail = null;
	
	/**
	 * Restores the placeholder values, but m_iTrackPlayed, m_iErrorCode and m_iUpdateDisplay are
	 * left as they were, so callers that need those cleared must clear them themselves.
	 */
	public final void reset()
	{
		m_iTotalTime = 0;
		m_iElapsedTime = 0;
		m_hPlaylistIndex = 0;
		m_sTitle = strUnknownTitle;
		m_sAlbum = strUnknownAlbum;
		m_sArtist = strUnknownArtist;
		m_sGenre = strUnknownGenre;
		
		m_iIsPlayed = -1;
		m_iTrackId = -5;
	}
	
	public final String getElapsedTimeText()
	{
		return formatDuration(m_iElapsedTime);
	}
	
	public final String getTotalTimeText()
	{
		return formatDuration(m_iTotalTime);
	}
	
	/**
    * If shorter values are passed, the time is formatted into an abbreviated form
    * that is still good enough to be read.
    *
    * @param milliseconds The time in milliseconds to format as a string.
    * @return A string containing the formatted time.
    */
   public static final String formatDuration(int milliseconds) {
       // Integer division drops the part below a second. For example, 65,999 ms gives 65 s, 1 min
       // and 0 h, and after the subtraction 5 s, producing 01:05.
       int seconds = milliseconds / 1000;
       int minutes = seconds / 60;
       int hours = minutes / 60;
       seconds -= minutes * 60;

       final StringBuilder durationBuilder = new StringBuilder();
       // When there are hours, minutes are cut to the part under an hour. For example, 3,725,000
       // ms gives 1 h and 62 min, then 2 min and 5 s, producing 01:02:05. Hours of 100 or more
       // print in full.
       if(hours>0)
       {
    	   String strformat = hours < 10 ? "0"+hours : ""+hours;
    	   durationBuilder.append(strformat).append(":");
    	   minutes = minutes - (60 * hours);
       }
       String strFormat;
       if(minutes<10) durationBuilder.append("0").append(minutes);
       else durationBuilder.append(minutes);
       strFormat = seconds < 10 ? ":0"+seconds : ":"+seconds;
       durationBuilder.append(strFormat);
       return durationBuilder.toString();
   }
   
   public static boolean openStreamingUrl(Context context,SharedPreferences prefs, String strURL)
	{
		// A missing key counts as true, so by default the toast appears and false is returned.
		// Only a stored false launches the streaming activity and returns true.
		boolean isSoftwareMode = prefs.getBoolean("prefKeyCodecOption", true);
		if (!isSoftwareMode)
		{
			Intent intent = new Intent();
			intent.setClassName(context.getString(R.string.strPackageName),
					"com.pellatia.playerui.StreamingVideoMediaPlayer");
			intent.putExtra("OpenURL", strURL);
			intent.putExtra("CallFromNotification", 5);
			context.startActivity(intent);
		} else
			Toast.makeText(context,
					"Please select decoding mode to system mode from preferences",
					Toast.LENGTH_SHORT).show();
		return !isSoftwareMode;
	}
   
	public static String getPlayerClassName(SharedPreferences prefs, int vidAudConfig)
	{
		// Uses the same preference and default as openStreamingUrl: true picks PlayerUI, otherwise
		// vidAudConfig 8 picks the video player and any other value picks the audio player.
		return prefs.getBoolean("prefKeyCodecOption", true) ? "com.pellatia.playerui.PlayerUI"
				: vidAudConfig == 8 ? "com.pellatia.playerui.VideoMediaPlayer": "com.pellatia.playerui.AudioMediaPlayer";
	}
	
	public static int getSeekIcon(int prev_speed, int direction)
	{
		// Direction 1 picks a forward icon and any other value picks a rewind icon. Speeds 2, 4
		// and 6 have their own icons, and every other speed falls to the 8 icon.
		return direction == 1 ? 
		(prev_speed == 2 ? R.drawable.fwd_2 : prev_speed == 4 ? R.drawable.fwd_4
		: prev_speed == 6?R.drawable.fwd_6:R.drawable.fwd_8)
		:
		(prev_speed == 2 ? R.drawable.rwd_2 : prev_speed == 4 ? R.drawable.rwd_4
		: prev_speed == 6?R.drawable.rwd_6:R.drawable.rwd_8);
	}
	
	private static int computeThumbSize(int width, int height)
	{
		// Example: a 480 by 800 display gives quarters of 120 and 200, and the smaller one plus 15
		// is 135, which the mask turns into 128.
		int size = width / 4 < height / 4 ? width / 4 : height / 4;
		size += 15;
		size = size & ~15; // round up to a multiple of 16
		return size;
	}
	/**
	 * The width and height getters pass the same dimensions to computeThumbSize, so they return
	 * equal values and all artwork is square.
	 */
	public static int getScaledArtWidth(Context context)
	{
		final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		return CTrackInfo.computeThumbSize(width, height);
	}
	public static int getScaledArtHeight(Context context)
	{
		final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		return CTrackInfo.computeThumbSize(width, height);
	}
	/**
	 * Parses the text before the first underscore, so "1500_x" yields 1500 and a string with no
	 * underscore yields 0. A non-numeric prefix makes Integer.valueOf throw NumberFormatException.
	 */
	public static int parseIdPrefix(String strTrackInfo)
	{
		int iIdLength = strTrackInfo.indexOf('_');
		int retVal = 0;
		if(-1!=iIdLength)
		{
			Integer iIdPrefix = Integer.valueOf(strTrackInfo.substring(0, iIdLength));			
			if(null!=iIdPrefix) retVal = iIdPrefix;
		}
		return retVal;
	}
	public static Bitmap getDefaultArtwork(Context context, int iItemType)
	{
		int[] resIds = {R.drawable.title, R.drawable.artist, R.drawable.album, R.drawable.genre};
		// Types 1, 9 and 15 map to the artist image, 2, 10 and 16 to album, 3, 11 and 17 to genre,
		// anything above 19 to the folder image, 13 to the playlist image, and all the rest to the
		// title image.
		int resId = iItemType == 1 || iItemType == 9 || iItemType == 15? resIds[1]: iItemType == 2 || iItemType == 10 || iItemType == 16? resIds[2]: iItemType == 3 || iItemType == 11 || iItemType == 17? resIds[3]: iItemType > 19? R.drawable.folderview72: iItemType == 13 ? R.drawable.playlist72 : resIds[0]; 
		Bitmap bmpResource = BitmapFactory.decodeResource(context.getResources(), resId);		
		return Bitmap.createScaledBitmap(bmpResource, CTrackInfo.getScaledArtWidth(context), CTrackInfo.getScaledArtHeight(context), true);
	}
	public static Bitmap getAlbumArtThumbnail(Context context)
	{
		// The first call sets the size from its context's display, and later calls return the same
		// bitmap without rescaling, even when given another context.
		if(m_bmpResourceThumbnail==null)
		{
			m_bmpResourceThumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.albumart);
			m_bmpResourceThumbnail = m_bmpResourceThumbnail.copy(Bitmap.Config.RGB_565, false);
			m_bmpResourceThumbnail  = Bitmap.createScaledBitmap(m_bmpResourceThumbnail, CTrackInfo.getScaledArtWidth(context), CTrackInfo.getScaledArtHeight(context), false);
		}
		return m_bmpResourceThumbnail;
	}
	public static void noOp()
	{}
	
	public static void loadAlbumArt(Context context, int defaultAlbumResource, String uri, ImageView img)
	{
		// A null uri leaves the ImageView untouched. An empty uri, or a file that fails to decode,
		// falls through to the default resource.
		if (uri == null) return;
		Bitmap bitmap = null;
		if(uri.length()!=0) bitmap = BitmapFactory.decodeFile(uri);
		if (bitmap != null)
		{			
			// Check if corrections if required or not
			int width, height;
			height = bitmap.getHeight();
			width = bitmap.getWidth();
			int scaledWidth = CTrackInfo.getScaledArtWidth(context);
			int scaledHeight = CTrackInfo.getScaledArtHeight(context);
			// A decoded image of the wrong size is scaled and written back over the same file as
			// JPEG at quality 85, so a later load of that file already has the thumbnail size.
			if (width != scaledWidth || scaledHeight != height)
			{
				Bitmap newScaledBitmap =  Bitmap.createScaledBitmap(
						bitmap, scaledWidth, scaledHeight, true);				
				File image = new File(uri);
				OutputStream outStream = null;
				try {
					outStream = new FileOutputStream(image);
					newScaledBitmap.compress(Bitmap.CompressFormat.JPEG,
							85, outStream);

					outStream.flush();
					outStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				img.setImageBitmap(newScaledBitmap);
				bitmap.recycle();
			} else {
				img.setImageBitmap(bitmap);
			}
		} else 
		{
			bitmap = BitmapFactory.decodeResource(context.getResources(), defaultAlbumResource);
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, getScaledArtWidth(context), getScaledArtHeight(context), true);
			img.setImageBitmap(scaledBitmap);
			// createScaledBitmap can return its input when the size already matches, so the source
			// is recycled only when a new bitmap was made.
			if (scaledBitmap != bitmap)
				bitmap.recycle();
		}
	}
	public final static int[] g_iHMACHash = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Creating the CCommandFramework triggers its static library load first. The library path
	 * under the app data dir, the hash array and the length 8 then go to SetTrackList. A result of
	 * 0 sets both flags true, while any other result sets isLibraryLoaded false and leaves
	 * isBetaVersion unchanged.
	 */
	public static int initNativeLibrary(Context context)
	{
		new StringBuilder("Beta Version = ").append(CCommandFramework.isBetaVersion);
		final String dataDir = context.getApplicationInfo().dataDir + "/lib/libcfjni.so";
		CCommandFramework cf = new CCommandFramework();
		int rc = cf.Pellatia_Command_SetTrackList(dataDir, g_iHMACHash, 8);
		if(rc==0) 
		{
			CCommandFramework.isLibraryLoaded = true;
			CCommandFramework.isBetaVersion = true;
		}
		else
		{
			CCommandFramework.isLibraryLoaded = false;
		}
		return rc;
	}
	/**
	* Handle the intent that is send when the user presses the notification in the status bar.
	* 
	*/
	public static void handleNotificationIntent(Context context, Intent intent,
			SharedPreferences prefs)
	{
		// Does nothing unless the extra equals 1 and PlayerModeEnded is true. The context must be
		// an Activity, because it is finished once the library screen starts.
		if (intent.getIntExtra("CallFromNotification", 0) == 1 && prefs.getBoolean("PlayerModeEnded", false))
		{
			final Intent intentLaunch = new Intent();
			intentLaunch.setClassName(context.getString(R.string.strPackageName),
			"com.pellatia.library.TabbedLibraryUI");
			intentLaunch.putExtra("SwitchedToNormal", true);
			context.startActivity(intentLaunch);
			((Activity) context).finish();
		}
	}
	
	public static String formatTrackTime(String strTrackInfo)
	{
		// The prefix is read as milliseconds. For "65042_x", formatDuration gives 01:05 and the
		// remainder 42 is appended unpadded, giving 01:05:42, while a whole number of seconds adds
		// :000.
		int iMillis = parseIdPrefix(strTrackInfo);
		StringBuffer strBufTime = new StringBuffer(CTrackInfo.formatDuration(iMillis));
		if(0!=(iMillis%1000))
		{
			strBufTime.append(":").append(iMillis%1000);
		}
		else strBufTime.append(":000"); 
		return strBufTime.toString();
	}
}
