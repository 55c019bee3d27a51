/*
 * Builds and shows a music player's option menus: a popup grid of icon cells at the bottom of the
 * screen, plus item pickers and AlertDialogs for sorting, rescanning, preferences, URL entry,
 * favorite lists and track details. The builder methods append PlaybackPosition items to
 * menuItemList. displayMenuItems hands that list to showMenu, and each item's index number is the
 * id that performAction switches on. Static fields hold the context, source type and current
 * track, so the static helpers need the constructor to have run with an Activity context first.
 * Favorite operations share favoriteLists, trackIds and favoriteListName: names are refreshed from
 * the framework, then addToFavorites either adds to a matching list or creates a new one.
 */
package com.pellatia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.pellatia.library.AudioService;
import com.pellatia.wp.R;

import java.util.ArrayList;
import java.util.Arrays;

public final class FavoriteMenu {
	/**
	 * Static, so every instance and static helper uses the context from the latest two-argument
	 * constructor call; several helpers cast it to Activity, so it must be one.
	 */
	static Context 		appContext;
	/**
	 * Static and overwritten by each constructor; the no-argument constructor sets it to -1. Value
	 * 2 changes the rescan check and the EnableCodecFlag extra.
	 */
	private static int sourceType;
	/**
	 * Set by setCurrentTrackId and read by both track-detail dialogs; it is the only track they
	 * query.
	 */
	private static int currentTrackId;
	
	/**
	 * Holds PlaybackPosition cells whose playlist name is the caption, track id is a drawable
	 * resource and index number is the action id. Builders append to it; only buildPlaybackMenu
	 * clears it first.
	 */
	private ArrayList 			menuItemList	= new ArrayList();
	private LayoutInflater 		inflater 	= null;
	/**
	 * Non-null only between a showMenu that built a window and the next hideMenu; showMenu builds
	 * a new window only while this is null.
	 */
	private PopupWindow 		menuWindow 	= null;
	SelectionCallback 			onMenuListener = null;
	int sortOption;
	
	TrackSelectListener menuCallback;
	
	private UrlInputListener actionListener;
	
	private boolean playbackActive;
	private boolean rescanBlocked;
	private boolean showCancelButton = false;
	/**
	 * Pre-filled, with select-all on focus, into the name and URL dialogs; performAction case 5
	 * replaces it with a generated unused name.
	 */
	private String favoriteListName = "";
	
	CharSequence[] 				favoriteNames;
	/**
	 * Index 0 is always the "New Favorite List" entry and the framework's list names follow, so
	 * picker positions and this list line up.
	 */
	ArrayList 			favoriteLists = new ArrayList();	
	/**
	 * Recreated all false for each delete dialog, with one slot per entry of favoriteNames.
	 */
	boolean [] 					checkedFavorites;
	int scannedTrackCount;
	int deletedTrackCount;
	int libraryTrackCount;
	int rescanFinished;

	private int playlistTrackCount;
	/**
	 * Private copy made by setTrackIds; playlistTrackCount is its length.
	 */
	private int [] trackIds;
	/**
	 * Cells per row for each orientation; showMenu divides by the chosen one, so it must be
	 * positive before a non-empty menu is shown.
	 */
	private int portraitColumns;
	private int landscapeColumns;
	private int rowCount;
	private ArrayList displayItems;
	/**
	 * Set at the start of showMenu and cleared by hideMenu; toggleMenu and setMenuItems decide by
	 * it.
	 */
	private boolean menuShowing;
	boolean closeRequested;
	
	int lastChoice;
	long rescanMillis = 0;
	Handler handler = new RescanHandler(this);

/**
 * Also reads the saved sort order, which needs context already stored in appContext, so the
 * assignment order here matters.
 */
public FavoriteMenu(int srcType, Context context) {
		
 		sourceType = srcType;
 		appContext = context;
 		
 		sortOption= loadSortOrder();
 		menuCallback = null;
	}

	public FavoriteMenu()
	{
		// Leaves appContext as the previous instance set it, so the static helpers keep using that
		// context.
		sourceType = -1;
	}

/**
 * Lists Now Playing, Folder View and the title view, then the artist, album and genre views when
 * their preferences are true (missing preferences count as true), then favorites. The ids passed
 * to the listener are 12, 15, 0, 1, 2, 3 and 13. Requires strarrSubList to have at least four
 * entries and strarrMainList at least three.
 */
public static Dialog createMainMenu(ItemSelectListener itemListener)
	{
		ItemPickerDialog dialog = new ItemPickerDialog((Activity)appContext, 9);
		
		Resources res = appContext.getResources();
		
		dialog.addItemText(res, res.getString(R.string.strNowPlaying), R.drawable.now_playing, 12);
		dialog.addItemText(res, res.getString(R.string.strFolderView), R.drawable.folder_view, 15);

		String[] mainMenuItems = res.getStringArray(R.array.strarrSubList);

		dialog.addItemText(res, mainMenuItems[0], R.drawable.title, 0);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		
		if (prefs.getBoolean("prefKeyTab2", true))	
			dialog.addItemText(res, mainMenuItems[1], R.drawable.artist, 1);
		
		if (prefs.getBoolean("prefKeyTab3", true))	
			dialog.addItemText(res, mainMenuItems[2], R.drawable.album, 2);
		
		if (prefs.getBoolean("prefKeyTab4", true))	
			dialog.addItemText(res, mainMenuItems[3], R.drawable.genre, 3);
		
		mainMenuItems = res.getStringArray(R.array.strarrMainList);

		dialog.addItemText(res, mainMenuItems[2], R.drawable.favorites, 13);

		dialog.setItemListener(itemListener);
		
		return dialog.buildDialog(res.getString(R.string.strPrefPlaylist), R.drawable.cmenu_playlists);				
	}

	/**
	 * Only the value is limited, to 17 characters, and the label is not counted. A 20-character
	 * title becomes its first 17 characters plus "...", and 17 characters or fewer pass unchanged.
	 */
	private static String concatTruncated(String label, String value)
	{
		if (value.length() > 17){
			return label + value.substring(0, 17) + "...";
		}
		
		return label + value;
	}
	
	/**
	 * Tries baseName followed by 0, 1, 2, … and returns the first candidate that no entry among
	 * the first count names matches, ignoring case. With the base "Favorite_List_" and the names
	 * "Favorite_List_0" and "favorite_list_1", it returns "Favorite_List_2". count must not exceed
	 * the array length.
	 */
	static String makeUniqueName(String baseName, String [] favoriteNames, int count) {
		int indexNo = 0;
		
		while (true) {
			boolean match = false;
		
			for (int index = 0; index < count; index++) {
				if (favoriteNames[index].compareToIgnoreCase(baseName + indexNo) == 0) {
					match = true;
					break;
				}
			}
			
			if (match == false) {
				return baseName + indexNo;
			}			
		
			indexNo++;
		}
	}
	
	/**
	 * Same output as showCurrentTrackDetails, except that the dialog is attached to the given
	 * context; the framework, strings and toast still use the static appContext.
	 */
	public static void showTrackDetails(Context context) 
	{
		CCommandFramework framework	= AudioService.initFramework(appContext);
		ArrayList trackInfo = new ArrayList();
		
		int [] iVal = new int [1];

		CTrackInfo trackInfoStruct = new CTrackInfo();
		
		trackInfoStruct.reset();
		trackInfoStruct.m_iTrackId 		= currentTrackId;
				
		// A result of 0 means the framework filled trackInfoStruct; any other result only shows a
		// toast.
		if (framework.Pellatia_Command_GetTrackInfo(currentTrackId, trackInfoStruct) == 0) {
						
			if (trackInfoStruct.m_sTitle.length() != 0) {
				trackInfo.add(concatTruncated("Title:  ", trackInfoStruct.m_sTitle));
			}
			if (trackInfoStruct.m_sArtist.length() != 0) {
				trackInfo.add(concatTruncated("Artist: ", trackInfoStruct.m_sArtist));	
			}
			
			// 19: codec name
			String codecName = framework.Pellatia_Command_GetTrackInfo(currentTrackId, 19, "");
						
			if (codecName.length() != 0) {
				trackInfo.add(concatTruncated("Codec: ", codecName));
			}
			
			// 14: sample rate
			framework.Pellatia_Command_GetTrackInfo(currentTrackId, 14, iVal);
			
			if (iVal[0] != 0) {
				trackInfo.add(concatTruncated("Sample Rate: ", String.valueOf(iVal[0]) + "Hz"));
			}

			// 15: channel count
			framework.Pellatia_Command_GetTrackInfo(currentTrackId, 15, iVal);
			
			if (iVal[0] != 0) {
				trackInfo.add(concatTruncated("Channels: ", String.valueOf(iVal[0])));	
			}

			// 16: audio bit rate
			framework.Pellatia_Command_GetTrackInfo(currentTrackId, 16, iVal);
			
			// Integer division turns bits per second into kilobits, so 320000 shows as "320kb/s";
			// any rate below 1000 rounds to 0 and is left out.
			if (iVal[0] / 1000 != 0) {
				trackInfo.add(concatTruncated("Audio Bit Rate: ", String.valueOf(iVal[0] / 1000) + "kb/s"));	
			}

			ItemPickerDialog dialog = new ItemPickerDialog((Activity)context, 9);
			
			Resources res = appContext.getResources();
			
			for (int i = 0; i < trackInfo.size(); i++) {
				// The row index is used as the item id, and no listener is set, so the dialog is
				// display only.
				dialog.addItemText(res, (CharSequence)trackInfo.get(i), -1, i);
			}
		
			dialog.setItemListener(null);
			
			dialog.buildDialog(res.getString(R.string.menuTrackDetails), R.drawable.cmenu_trackinfo).show();
		}
		else {
			Toast.makeText(appContext, "Track info not found", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Tries the market scheme first and falls back to the store's web address when no app handles
	 * it; the second startActivity is not guarded, so it can still throw.
	 */
	public static void openMarketPage(Context context, String packageName)
	{
		Intent goToMarket = new Intent(Intent.ACTION_VIEW);
		
		goToMarket.setData(Uri.parse("market://details?id=" + packageName));
		try {
		    context.startActivity(goToMarket);
		} catch (ActivityNotFoundException anfe) {
		    goToMarket.setData(Uri.parse("https://market.android.com/details?id=" + packageName));
		    context.startActivity(goToMarket);
		}		
	}
	
	/**
	 * Result codes: 0 means the current track was added to a new list, -1 means creation failed, 1
	 * means it was added to an existing list, 2 means the track(s) were already there, 3 means
	 * selected tracks were added to an existing list, and 4 means they were added to a new list.
	 * Any other code shows nothing. savePlaylist and addToFavorites return codes from this set.
	 */
	public static void showFavoriteResult(String favoriteName, int result)
	{
		if (result == 0) {
			Toast.makeText(appContext, "Current track is added to new favorite list <" + favoriteName + 
					">.", Toast.LENGTH_SHORT).show();
		}
		else if (result == -1) {
			Toast.makeText(appContext, "Unable to create '" + favoriteName + "'.", Toast.LENGTH_SHORT).show();
		}
		else if (result == 1) {
			
			Toast.makeText(appContext, "Current track is added to existing favorite list <" + 
					favoriteName + ">.", Toast.LENGTH_SHORT).show();
		}
		else if (result == 2) {
			Toast.makeText(appContext, "Current track(s) already existing in <" + favoriteName
					+ ">.", Toast.LENGTH_SHORT).show();
		}
		else if (result == 3) {
			Toast.makeText(appContext, "Selected track(s) added to existing favorite list <" + favoriteName
					+ ">.", Toast.LENGTH_SHORT).show();
		}
		else if (result == 4) {
			Toast.makeText(appContext, "Selected track(s) added to new favorite list <" + favoriteName
					+ ">.", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Synchronized with showMenu and hideMenu so the list cannot be swapped while a popup is being
	 * built. displayItems takes the same list reference, so later additions to menuItemList are
	 * also visible through it.
	 */
	synchronized private void setMenuItems(ArrayList menuItems) throws Exception
	{
		if (menuShowing){
			throw new Exception("Menu list may not be modified while menu is displayed.");
		}
		
		displayItems = menuItems;		
	}
	
	public static void setCurrentTrackId(int trackId)
	{
		currentTrackId = trackId;
	}

	/**
	 * The preference value is matched without case, so "portrait" also locks portrait. Any other
	 * value, including the default "0", lets the system choose the orientation.
	 */
	public static void applyOrientation(Context context){
		
		String appOrientation;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		appOrientation = prefs.getString("prefKeyOrientation", "0");
		
		if (appOrientation.equalsIgnoreCase("Portrait") ) {
			((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if (appOrientation.equalsIgnoreCase("Landscape")) {
			((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		
	}
	
	synchronized private void showMenu(View parentView)
	{
		int columnsAcross;
		
		// Set before the empty and existing-window checks, so the flag becomes true even when no
		// popup is built; hideMenu is what clears it.
		menuShowing = true;
		
		int menuCount = displayItems.size();
		if ((menuCount > 0) && (menuWindow == null)) {
			
			WindowManager wm = (WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			
			boolean landscape = false;
			
			// Orientation is taken from the display size rather than a configuration flag: a width
			// larger than the height counts as landscape.
			if (display.getWidth() > display.getHeight()) {
				landscape = true;
			}
		
			View menuView = inflater.inflate(R.layout.custom_menu, null);
			// The final false makes the popup non-focusable; its width is then forced to the full
			// display width, and it is anchored to the bottom of the parent.
			menuWindow = new PopupWindow(menuView, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, false);

			menuWindow.setAnimationStyle(android.R.style.Animation_Dialog);
			menuWindow.setWidth(display.getWidth());

			menuWindow.showAtLocation(parentView, Gravity.BOTTOM, 0, 0);

			if (landscape) {
				columnsAcross = landscapeColumns;
			}
			else {
				columnsAcross = portraitColumns;
			}

			// Ceiling division: 7 items in 4 columns gives 7 / 4 = 1 plus 1 for the remainder 3,
			// so 2 rows. 3 items in 4 columns takes the first branch and gives 1 row.
			if (menuCount < columnsAcross) {
				rowCount = 1;
			}
			else {
				rowCount = menuCount / columnsAcross;
				
				if (menuCount % columnsAcross != 0) {
					rowCount += 1;		
				}
			}
						
			TableLayout menuTable = (TableLayout)menuView.findViewById(R.id.custom_menu_table);
						
			menuTable.removeAllViews();
		
			for (int i = 0; i < rowCount; i++) {
				TableRow menuRow = new TableRow(appContext);
				
				WindowManager.LayoutParams tableParams = new WindowManager.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				menuRow.setLayoutParams(tableParams);
				
				for (int j = 0; j < columnsAcross; j++) {

					// Cells are filled row by row, so in the last row the slots past menuCount are
					// left empty rather than padded.
					if (i * columnsAcross + j < menuCount) {
					
						PlaybackPosition item = (PlaybackPosition) displayItems.get(i * columnsAcross + j);
						
						View cellView = inflater.inflate(R.layout.custom_menu_item, null);
						
						TextView caption = (TextView) cellView.findViewById(R.id.custom_menu_item_caption);
						caption.setText(item.getPlaylistName());
					
						ImageView icon = (ImageView) cellView.findViewById(R.id.custom_menu_item_icon);
						// Builders store a drawable resource id in the track id field, so it is
						// used directly as the icon.
						icon.setImageResource(item.getTrackId());
						
						cellView.setOnClickListener(new ItemClickListener2(this, item));

						menuRow.addView(cellView);				
					}
				}
				menuTable.addView(menuRow);
			}
			
		}
				
	}

	/**
	 * The item ids are the positions in strarrReverbEnvironments, so the listener gets the index
	 * of the chosen environment.
	 */
	public static void showReverbMenu(ItemSelectListener itemListener)
	{
		ItemPickerDialog dialog = new ItemPickerDialog((Activity)appContext, 9);
		
		Resources res = appContext.getResources();
		String [] reverbOptions = res.getStringArray(R.array.strarrReverbEnvironments);
		
		for (int i = 0; i < reverbOptions.length; i++) {
			dialog.addItemText(res, reverbOptions[i], -1, i);
		}
		
		dialog.setItemListener(itemListener);
		
		dialog.buildDialog("Reverb Environment", R.drawable.effects_quickmenu_reverb).show();
	}

	/**
	 * Calls the framework with a final argument of 1 for a list that already exists
	 * (addToFavorites makes the same call with 0 for a new list). A negative result maps to -1,
	 * zero to 2 ("already existing") and a positive result to 3 ("added to existing").
	 */
	private int savePlaylist(String playlistName)
	{
		CCommandFramework framework	= AudioService.initFramework(appContext);
		
		int returnValue = -1;
		
		int bulkFavoriteResult = framework.Pellatia_Command_CreateCustomPlayList(13, 
				playlistName, trackIds, playlistTrackCount, 1);
		
		if (bulkFavoriteResult < 0) {
			returnValue = -1;
		}
		else if (bulkFavoriteResult == 0) {
			returnValue = 2;
		}
		else {
			returnValue = 3;
		}

		return returnValue;
	}

	/**
	 * Refreshes favoriteLists with the current names, after the "New Favorite List" entry as
	 * showAddToFavoritesMenu lays it out (addToFavorites scans from index 1), and returns an
	 * unused name.
	 */
	private String generateFavoriteName(String baseName)
	{
		CCommandFramework framework	= AudioService.initFramework(appContext);

		int [] iVal = new int [1];
		
		String [] favoriteNames = framework.Pellatia_Command_GetFavoriteCount(13, iVal, null);

		favoriteLists.clear();
		favoriteLists.add("New Favorite List");
		for (int i = 0; i < iVal[0]; i++) {
			favoriteLists.add(favoriteNames[i]);
		}
		
		// Only the framework's own names are checked, not the placeholder entry, so a base that
		// matches "New Favorite List" is not avoided.
		return makeUniqueName(baseName, favoriteNames, iVal[0]);
	}

	/**
	 * Runs the same sequence of framework queries and filters as showTrackDetails, but hosts the
	 * dialog on appContext, which must therefore be an Activity.
	 */
	public static void showCurrentTrackDetails() 
	{
		CCommandFramework framework	= AudioService.initFramework(appContext);
		ArrayList trackInfo = new ArrayList();
		
		int [] iVal = new int [1];
		
		CTrackInfo trackInfoStruct = new CTrackInfo();
		
		trackInfoStruct.reset();
		trackInfoStruct.m_iTrackId 		= currentTrackId;
		
		if (framework.Pellatia_Command_GetTrackInfo(currentTrackId, trackInfoStruct) == 0) {
				
			if (trackInfoStruct.m_sTitle.length() != 0) {
				trackInfo.add(concatTruncated("Title:  ", trackInfoStruct.m_sTitle));
			}
			if (trackInfoStruct.m_sArtist.length() != 0) {
				trackInfo.add(concatTruncated("Artist: ", trackInfoStruct.m_sArtist));	
			}
			
			// 19: codec name
			String codecName = framework.Pellatia_Command_GetTrackInfo(currentTrackId, 19, "");
			
			if (codecName.length() != 0) {
				trackInfo.add(concatTruncated("Codec: ", codecName));
			}
			
			// 14: sample rate
			framework.Pellatia_Command_GetTrackInfo(currentTrackId, 14, iVal);
			
			if (iVal[0] != 0) {
				trackInfo.add(concatTruncated("Sample Rate: ", String.valueOf(iVal[0]) + "Hz"));
			}

			// 15: channel count
			framework.Pellatia_Command_GetTrackInfo(currentTrackId, 15, iVal);
			
			if (iVal[0] != 0) {
				trackInfo.add(concatTruncated("Channels: ", String.valueOf(iVal[0])));	
			}

			// 16: audio bit rate
			framework.Pellatia_Command_GetTrackInfo(currentTrackId, 16, iVal);
			
			if (iVal[0] / 1000 != 0) {
				trackInfo.add(concatTruncated("Audio Bit Rate: ", String.valueOf(iVal[0] / 1000) + "kb/s"));	
			}

			ItemPickerDialog dialog = new ItemPickerDialog((Activity)appContext, 9);
		
			Resources res = appContext.getResources();

			for (int i = 0; i < trackInfo.size(); i++) {
				dialog.addItemText(res, (CharSequence)trackInfo.get(i), -1, i);
			}
			
			dialog.setItemListener(null);
		
			dialog.buildDialog(res.getString(R.string.menuTrackDetails), R.drawable.cmenu_trackinfo).show();
		}
		else {
			Toast.makeText(appContext, "Track info not found", Toast.LENGTH_SHORT).show();
		}
	}

	public static void openPreferences()
	{
		Intent intent = new Intent();
		// Names the target activity by a package name string resource plus a fixed class name, so
		// it works only if that component is present in the named package.
		intent.setClassName(appContext.getString(R.string.strPackageName), "com.pellatia.library.PreferencesUI");
		
		String strKey = "IsPlaybackOn";
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		
		// EnableCodecFlag is 0 when the shared preference says playback is on or the source type
		// is 2, and 1 otherwise.
		if (prefs.getBoolean(strKey, false) || sourceType == 2) {
			intent.putExtra("EnableCodecFlag", 0);
		}
		else {
			intent.putExtra("EnableCodecFlag", 1);
		}
				
		appContext.startActivity(intent);
	}
	
	/**
	 * Adds the preferences cell with action id 1; every builder ends with this cell followed by
	 * the About cell.
	 */
	private void addPreferencesItem()
	{
		PlaybackPosition item = new PlaybackPosition();
				
		item.setPlaylistName(appContext.getString(R.string.menuPref));
 		item.setTrackId(R.drawable.omenu_pref);						
		item.setIndexNo(1);		
		menuItemList.add(item);
	}
	
	/**
	 * The catch path runs only if the menu started showing between the check here and the
	 * synchronized setMenuItems call; it shows the exception text in an alert.
	 */
	private void displayMenuItems(){
		if (!menuShowing){
			try {
				setMenuItems(menuItemList);
			}
			catch (Exception e) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(appContext);
				dialog.setTitle("Egads!");
				dialog.setMessage(e.getMessage());
				dialog.show();		
			}
		}
		
	}
	
	/**
	 * A missing preference gives 0, which fillSortedList treats as ascending; the result is also
	 * cached in sortOption.
	 */
	public final int loadSortOrder()
	{
		SharedPreferences prefs	= PreferenceManager.getDefaultSharedPreferences(appContext);
 		sortOption = prefs.getInt("prefKeySortOrder", 0);
		
		return sortOption;
	}
	
	/**
	 * menuId is the index number set by the builders. Ids 0, 1, 2, 3, 4, 5, 6, 12 and 13 are
	 * handled here; any other id, such as 11 or 15 to 19, falls to the default and does nothing in
	 * this method.
	 */
	public final void performAction(int menuId)
	{
		AlertDialog.Builder dialog;
	
		ArrayAdapter<CharSequence> adapter;
		
		switch (menuId) {
			case 0: // sort
				sortOption = loadSortOrder();
			
				adapter = ArrayAdapter.createFromResource(appContext, R.array.menuSortOptions,
								android.R.layout.select_dialog_singlechoice);
			
				actionListener = new UrlInputListener(null, menuCallback, 0);

				dialog = new AlertDialog.Builder(appContext);
				dialog.setTitle(R.string.menuSort);
				// The saved order is pre-checked in the single-choice list; SortOrderClickListener
				// gets this instance to act on the choice.
				dialog.setSingleChoiceItems(adapter, sortOption, new SortOrderClickListener(this));
				dialog.create().show();			
				break;
		
			case 1: // preferences
				openPreferences();
				break;
		
			case 2: // rescan
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

				// Source type 2 relies on the flag given to setPlaybackActive; any other type
				// reads the shared "IsPlaybackOn" preference.
				if (sourceType == 2) {
					rescanBlocked = playbackActive;
				}
				else {
					rescanBlocked = prefs.getBoolean("IsPlaybackOn", false);
				}
				
				if (rescanBlocked) {
					Toast.makeText(appContext, appContext.getString(R.string.strRescanError), Toast.LENGTH_SHORT).show();
				}
				else {		
					//Check if SD card is mounted
					if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						Toast.makeText(appContext, appContext.getString(R.string.strSdcardError), 
											Toast.LENGTH_SHORT).show();
					}
					else {
				
						adapter = ArrayAdapter.createFromResource(appContext, R.array.strarrRescanOptions,
										android.R.layout.select_dialog_singlechoice);
			
						dialog = new AlertDialog.Builder(appContext);
						dialog.setTitle(R.string.strRescanOption);
						dialog.setSingleChoiceItems(adapter, 0, new RescanModeListener(this));
						dialog.create().show();
					}
				}
				break;
		
			case 3: // open URL
				showUrlDialog(R.string.menuOpenUrl, R.string.menuOpenUrl, "URL:", 0);
				break;
		
			case 4: // about
			{
				dialog = new AlertDialog.Builder(appContext);
				Resources resources = appContext.getResources();

				dialog.setTitle(resources.getString(R.string.menuAbout) + " " + resources.getString(R.string.app_name));
				dialog.setIcon(R.drawable.omenu_about);

				// Stays empty if the package lookup fails, so the About text still formats,
				// without a version.
				String versionName = "";
				try {
					versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
				 
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
					
				String strAboutVersion = String.format(appContext.getResources().getString(R.string.strAboutVersion), versionName);
				
				String strMessage = strAboutVersion + resources.getString(R.string.strAbout);
			
				dialog.setMessage(strMessage);
				dialog.create().show();

				break;
			}	

			case 5: // add to favorites
				// Refreshes favoriteLists as a side effect, which addToFavorites needs in order to
				// recognise existing names.
				favoriteListName = generateFavoriteName("Favorite_List_");
				showFavoriteNameDialog(5, R.string.menuAddToFav, R.string.menuAddToFav);
				break;

			case 6: // delete from favorites
				// Needs setFavoriteNames to have been called first; favoriteNames supplies both
				// the choices and the length of the checked array.
				checkedFavorites = new boolean [favoriteNames.length];
				
				dialog = new AlertDialog.Builder(appContext);
  				dialog.setTitle(R.string.menuDelFmFav);

				dialog.setMultiChoiceItems(favoriteNames, checkedFavorites, new MultiChoiceLogListener());
    				
				dialog.setPositiveButton(R.string.menuDelFmFav, new AddSelectedListener(this));
				dialog.create().show();
				break;
						
			case 12: // edit list name
				showFavoriteNameDialog(12, R.string.menuEditListName, R.string.menuEditListName);
				break;
			
			case 13: // track details
				showCurrentTrackDetails();
				break;
			default:
				break;
		}
	}
	
	/**
	 * The name field is limited to 60 characters and pre-filled with favoriteListName. The
	 * positive button's listener gets menuId, so one layout serves both the add and rename flows,
	 * and the listener is also kept in actionListener.
	 */
	final void showFavoriteNameDialog(int menuId, int strId, int buttonText)
	{		
		LayoutInflater factory = LayoutInflater.from(appContext);
		final View urlDialog = factory.inflate(R.layout.open_url, null);
		TextView urlText = (TextView) urlDialog.findViewById(R.id.txtURL);

		urlText.setText(R.string.strFavListName);
		
		//Set max chars to the url inputText
		EditText inpText = (EditText) urlDialog.findViewById(R.id.edt_url);
		InputFilter[] FilterArray = new InputFilter[1]; 
		FilterArray[0] = new InputFilter.LengthFilter(60);
		inpText.setFilters(FilterArray);
		inpText.setText(favoriteListName);
		inpText.setSelectAllOnFocus(true);

		//Set listener for the positive button
		actionListener = new UrlInputListener(urlDialog, menuCallback, menuId);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext);

		alertDialog.setTitle(strId);
		alertDialog.setView(urlDialog);
		alertDialog.setPositiveButton(buttonText, actionListener);
	
		// Show the dialog
		alertDialog.create().show();
	}

	/**
	 * A charCount of 0 means no length limit. The listener is always built with action id 3
	 * whatever the title, and when showCancelButton is set the negative button uses the same
	 * listener.
	 */
	public final void showUrlDialog(int strTitle, int btnText, String strLabel, int charCount)
	{		
		LayoutInflater factory = LayoutInflater.from(appContext);
		final View urlDialog = factory.inflate(R.layout.open_url, null);
		TextView urlText = (TextView) urlDialog.findViewById(R.id.txtURL);

		if (urlText != null){
			urlText.setText(strLabel);
		}
		
		//Set max chars to the url inputText
		if (charCount != 0){
			EditText inpText = (EditText) urlDialog.findViewById(R.id.edt_url);
			InputFilter[] FilterArray = new InputFilter[1]; 
		
			FilterArray[0] = new InputFilter.LengthFilter(charCount);
			inpText.setFilters(FilterArray);
		}
	
		// Pre-filled only when a favorite name is pending; otherwise the layout's own default text
		// stays.
		if (favoriteListName.length() != 0){
			EditText inpText = (EditText) urlDialog.findViewById(R.id.edt_url);
			inpText.setText(favoriteListName);
			inpText.setSelectAllOnFocus(true);
		}
		
		UrlInputListener alertListener = new UrlInputListener(urlDialog, menuCallback, 3);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext);

		alertDialog.setTitle(strTitle);
		alertDialog.setView(urlDialog);
		alertDialog.setPositiveButton(btnText, alertListener);

		if (showCancelButton)
			alertDialog.setNegativeButton("Cancel", alertListener);
		
		//Show the dialog
		alertDialog.create().show();		
	
	}

	/**
	 * Sorts the first count entries of list in natural String order. Sort option 0 gives ascending
	 * and 1 gives descending. Any other option leaves list unchanged. count must equal
	 * list.size(): if smaller, toArray allocates a new array and the sort never reaches
	 * sortedNames. Null entries would make the sort throw.
	 */
	public final void fillSortedList(int count, ArrayList list)
	{
		String [] sortedNames = new String [count];
		
		list.toArray(sortedNames);
		
		// Natural String order compares characters by code value, so uppercase sorts before
		// lowercase: "Zeta" comes before "beta".
		Arrays.sort(sortedNames);
		
		int sortOrder = loadSortOrder();

		if (sortOrder == 0) {
			list.clear();
			
			for (int i = 0; i < count; i++) {
				list.add(sortedNames[i]);
			}
		}
		else if (sortOrder == 1) {
			
			list.clear();
			
			// Walking the ascending array from the end gives the descending order for option 1.
			for (int i = count - 1; i >= 0; i--){
				list.add(sortedNames[i]);
			}
		}		
	}

	public final void setInflater(LayoutInflater inp)
	{
		inflater = inp;
	}

	/**
	 * Chooses by menuShowing alone, so after a showMenu that built nothing the next toggle still
	 * hides, which resets the flag.
	 */
	public final void toggleMenu(View parent)
	{
		if (menuShowing){
			hideMenu();
		}
		else{
			showMenu(parent);
		}
	}

	public final void setMenuCallback(TrackSelectListener playlistSubmit)
	{
		menuCallback = playlistSubmit;
	}

	public final void setOnMenuListener(SelectionCallback optionsMenuListener)
	{
		onMenuListener = optionsMenuListener;
	}

	public final void setFavoriteListName(String newFavName)
	{
		favoriteListName = newFavName;
	}

	public final void setPlaybackActive(boolean isActive)
	{
		playbackActive = isActive;
	}

	/**
	 * Copies the first copyCount ids, so inpTrackIds needs at least that many; later changes to
	 * the caller's array do not affect the stored ids.
	 */
	public final void setTrackIds(int [] inpTrackIds, int copyCount)
	{
		trackIds = new int [copyCount];
		playlistTrackCount = copyCount;
		
		for (int i = 0; i < copyCount; i++) {
			trackIds[i] = inpTrackIds[i];
		}
	}

	public final void setFavoriteNames(String [] inpFavoritesList)
	{
		favoriteNames = inpFavoritesList;
	}

	/**
	 * Always reports the item as handled, even for ids that performAction ignores.
	 */
	public final boolean onMenuItemSelected(MenuItem menuItem){		
		
		performAction(menuItem.getItemId());
		
		return true;
	}

	/**
	 * Starts at 1 to skip the "New Favorite List" placeholder and matches without case. If
	 * favoriteLists was never refreshed, nothing matches and a new list is always created. A match
	 * defers to savePlaylist (codes -1, 2, 3); otherwise it creates the list and returns -1 on a
	 * negative result, or 4 otherwise.
	 */
	public final int addToFavorites(String favoriteName) {

		CCommandFramework framework	= AudioService.initFramework(appContext);
		boolean savePlaylist = false;
		
		for (int i = 1; i < favoriteLists.size(); i++) {
			if (((String)favoriteLists.get(i)).equalsIgnoreCase(favoriteName)){
				savePlaylist = true;
				break;
			}
		}
		
		if (savePlaylist) {
			return savePlaylist(favoriteName);
		}
		
		int returnValue = -1;
		
		// Passes the first playlistTrackCount stored ids as a new array rather than the trackIds
		// field itself.
		int [] playlistTrackIds = new int[playlistTrackCount];
		
		for (int i = 0; i < playlistTrackCount; i++) {
			playlistTrackIds[i] = trackIds[i];
		}
		
		int bulkFavoriteResult = framework.Pellatia_Command_CreateCustomPlayList(13, 
				favoriteName, playlistTrackIds, playlistTrackCount, 0);

		if (bulkFavoriteResult < 0) {
			returnValue = -1;
		}
		else {
			returnValue = 4;
		}
			
		return returnValue;
	}

	public final void addAboutItem()
	{
		PlaybackPosition item 		= new PlaybackPosition();
	         
		item.setPlaylistName(appContext.getString(R.string.menuAbout));
 		item.setTrackId(R.drawable.omenu_about);						
		item.setIndexNo(4);		
		menuItemList.add(item);
		
	}

	public final void setShowCancelButton(boolean cancelButtonFlag)
	{
		showCancelButton = cancelButtonFlag;
	}

	/**
	 * Appends to menuItemList without clearing it, so the sort cell follows anything added
	 * earlier; the same holds for the other builders except buildPlaybackMenu.
	 */
	public final void buildSortMenu()
	{
		PlaybackPosition item = new PlaybackPosition();

		item.setPlaylistName(appContext.getString(R.string.menuSort));
		item.setTrackId(R.drawable.omenu_sort);
		item.setIndexNo(0);
		
		menuItemList.add(item);
				
		addPreferencesItem();
		addAboutItem();
			
		displayMenuItems();
	}

	public final void setPortraitColumns(int columns){
		
		portraitColumns = columns;
	}

	public final void rebuildDefaultMenu()
	{
		addPreferencesItem();
		addAboutItem();
				
		displayMenuItems();
	}

	public final void setLandscapeColumns(int columns){
		landscapeColumns = columns;
	}

	/**
	 * Same steps as rebuildDefaultMenu: only the preferences and About cells are added before
	 * showing.
	 */
	public final void rebuildBaseMenu()
	{
		addPreferencesItem();
		addAboutItem();
		
		displayMenuItems();
	}

	public final void buildFavoritesMenu()
	{
		PlaybackPosition item 		= new PlaybackPosition();
              
		item.setPlaylistName(appContext.getString(R.string.menuAddToFav));
 		item.setTrackId(R.drawable.omenu_addfav);						
		item.setIndexNo(5);		
		menuItemList.add(item);

		item 		= new PlaybackPosition();
         
		item.setPlaylistName(appContext.getString(R.string.menuDelFmFav));
 		item.setTrackId(R.drawable.omenu_deletefav);
		item.setIndexNo(6);		
		menuItemList.add(item);
	
		item 		= new PlaybackPosition();
        
		item.setPlaylistName(appContext.getString(R.string.menuImportFav));
 		item.setTrackId(R.drawable.omenu_importfav);						
		// Action id 16 has no case in performAction, so this cell's effect depends on
		// ItemClickListener2 and the menu listener.
		item.setIndexNo(16);		
		menuItemList.add(item);

		addPreferencesItem();
		addAboutItem();
		
		displayMenuItems();
	}

	public final void buildPlaybackMenu()
	{
		// Clears first so that rebuilding does not duplicate cells; this is the only builder that
		// starts from an empty list.
		if (menuItemList != null) {
			menuItemList.clear();
		}
		
		PlaybackPosition item;
		
		// The "Buy Pro" cell, id 15, is added only when the framework's beta flag is set, which
		// shifts every later cell one place in the grid.
		if (CCommandFramework.isBetaVersion) {
			item	= new PlaybackPosition();	
			item.setPlaylistName("Buy Pro");
			item.setTrackId(R.drawable.omenu_buypro);
			item.setIndexNo(15);
			menuItemList.add(item);
		}

		item			= new PlaybackPosition();
		item.setPlaylistName(appContext.getString(R.string.menuRescan));
		item.setTrackId(R.drawable.omenu_rescan);
		item.setIndexNo(2);
		menuItemList.add(item);
		
		item			= new PlaybackPosition();
		item.setPlaylistName("Add Bookmark");
		item.setTrackId(R.drawable.omenu_addfav);
		item.setIndexNo(17);
		menuItemList.add(item);
	
		item			= new PlaybackPosition();
		item.setPlaylistName("View BM");
		item.setTrackId(R.drawable.omenu_renamefav);
		item.setIndexNo(18);
		menuItemList.add(item);

		item			= new PlaybackPosition();
		item.setPlaylistName("Remove BM");
		item.setTrackId(R.drawable.omenu_deletefav);
		item.setIndexNo(19);
		menuItemList.add(item);

		item 		= new PlaybackPosition();
		item.setPlaylistName(appContext.getString(R.string.menuTrackDetails));
 		item.setTrackId(R.drawable.omenu_trackinfo);
		item.setIndexNo(13);		
		menuItemList.add(item);
	
		addPreferencesItem();
		addAboutItem();
		
		displayMenuItems();
	}

	public final void buildEditListMenu()
	{
		PlaybackPosition item = new PlaybackPosition();

		item.setPlaylistName(appContext.getString(R.string.menuModifyList));
		item.setTrackId(R.drawable.omenu_modifyfav);
		item.setIndexNo(11);
		menuItemList.add(item);
		
		item 		= new PlaybackPosition();
		item.setPlaylistName(appContext.getString(R.string.menuEditListName));
 		item.setTrackId(R.drawable.omenu_renamefav);
		item.setIndexNo(12);		
		menuItemList.add(item);
		
		addPreferencesItem();
		addAboutItem();
				
		displayMenuItems();
	}

	public final void markDismissed()
	{
		closeRequested = true;
	}

	public final boolean isMenuShowing()
	{
		return menuShowing;
	}

	/**
	 * Synchronized with showMenu. Nulling the window after dismiss is what lets the next showMenu
	 * build a fresh popup.
	 */
	synchronized public final void hideMenu() {
	
		menuShowing = false;
		
		if (this.menuWindow != null) {
			menuWindow.dismiss();
			menuWindow = null;
		}
	}
	
	public final void showAddToFavoritesMenu()
	{
		CCommandFramework framework	= AudioService.initFramework(appContext);
		ItemPickerDialog dialog = new ItemPickerDialog((Activity)appContext, 9);
		
		Resources res = appContext.getResources();
		
		int [] iVal = new int [1];
		
		// The returned array holds the list names and iVal[0] their count; only that many entries
		// are read.
		String [] playlists = framework.Pellatia_Command_GetFavoriteCount(13, iVal, null);
		
		favoriteLists.clear();
		favoriteLists.add("New Favorite List");

		for (int i = 0; i < iVal[0]; i++) {
			favoriteLists.add(playlists[i]);
		}
	
		for (int i = 0; i < favoriteLists.size(); i++) {
			// Item ids equal positions in favoriteLists, so id 0 is the "New Favorite List" entry
			// and id i is playlists[i - 1].
			dialog.addItemText(res, (CharSequence)favoriteLists.get(i), -1, i);
		}
		
		// The listener receives the same names array and count array, so it can map a chosen id
		// back to a list name.
		dialog.setItemListener(new FavoriteChoiceListener(this, playlists, iVal));
		
		dialog.buildDialog("Add to favorites", R.drawable.add_fav).show();
		
	}
	
}
