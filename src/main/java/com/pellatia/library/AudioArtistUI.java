/*
 * Activity showing a two-level expandable list for the playlist named by the intent's "PlayListId"
 * and "PlayListName" extras, loaded by SortPlaylistTask2. Click and long-click listeners call the
 * static helpers. Each helper asks CCommandFramework for a track count, sizes arrays to it, and
 * then fetches ids. The ids either go to FavoriteMenu for adding to favourites, or are saved as a
 * custom playlist under playListId + 14. That playlist is then either returned to the caller with
 * result 999 or opened in TrackListUI under request 9999. The helpers read the static playListId
 * and playListName, so they depend on onCreate having set them.
 */
package com.pellatia.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.CTrackInfo;
import com.pellatia.utils.FavoriteMenu;
import com.pellatia.utils.LastPlayedTrack;
import com.pellatia.utils.QuickActionPopup;
import com.pellatia.utils.TrackSelectListener;
import com.pellatia.wp.R;

public class AudioArtistUI extends Activity
  implements TrackSelectListener
{
  ExpandableListAdapter adapter;
  /**
   * The group whose children the artist helpers read through adapter.getChild.
   */
  int groupIndex;
  ExpandableListView listView;
  /**
   * Built when the instance is created, before onCreate runs.
   */
  CCommandFramework commands = AudioService.initFramework(this);
  FavoriteMenu playerControl;

  /**
   * Static, so each call to playArtistTracks or playTracks replaces the previous intent.
   */
  static Intent launchIntent = null;
  /**
   * Shared with the static helpers. It indexes strarrSubList for the title and is the base for the
   * custom playlist id.
   */
  static int playListId = 0;
  static String playListName = null;
  QuickActionPopup actionPopup;
  private SharedPreferences prefs;
  private SortPlaylistTask2 loader;
  int selectedChild = -1;

  // Collects the level-2 tracks of every level-1 entry below the given item and queues them.
  static void addArtistTracksToQueue(AudioArtistUI ui, int itemId)
  {
    // A negative count skips all work; a count of 0 gives empty arrays and queues nothing.
    int count = ui.commands.Pellatia_Command_GetMultiLevelTrackCount(playListId, playListName, itemId, 1);
    if (count >= 0)
    {
      int[] ids = new int[count];
      int[] subIds = new int[count];
      int found = ui.commands.Pellatia_Command_GetMultiLevelTrackList(playListId, playListName, itemId, 1, count, 0, ids, subIds);
      int total = 0;
      // First pass: adds up the level-2 counts so allTracks can be sized. For example, entries
      // with 3 and 2 tracks give a total of 5.
      for (int n = 0; n < found; n++)
      {
        CTrackInfo info = new CTrackInfo();
        ui.commands.Pellatia_Command_GetTrackInfo(ids[n], info);
        total = ui.commands.Pellatia_Command_GetMultiLevelTrackCount(playListId, playListName, subIds[n], 2) + total;
      }
      int[] allTracks = new int[total];
      int pos = 0;
      // Second pass: copies each entry's tracks in order into allTracks. With counts 3 and 2,
      // positions 0–2 and 3–4 are filled. The lookup uses the adapter child n of groupIndex, so
      // that child must correspond to level-1 entry n, or the copy overruns or leaves slots
      // unfilled.
      for (int n = 0; n < found; n++)
      {
        CTrackInfo info = new CTrackInfo();
        ui.commands.Pellatia_Command_GetTrackInfo(ids[n], info);
        int childCount = ui.commands.Pellatia_Command_GetMultiLevelTrackCount(playListId, playListName, subIds[n], 2);
        int[] childTracks = new int[childCount];
        int[] childSubIds = new int[childCount];
        ArtistItem child = (ArtistItem) ui.adapter.getChild(ui.groupIndex, n);
        ui.commands.Pellatia_Command_GetMultiLevelTrackList(playListId, playListName, child.index, 2, childCount, 0, childTracks, childSubIds);
        int k = 0;
        while (k < childCount)
        {
          allTracks[pos] = childTracks[k];
          k++;
          pos++;
        }
      }
      // The FavoriteMenu gets the combined ids and then shows its add-to-favourites choice.
      ui.playerControl.setTrackIds(allTracks, total);
      ui.playerControl.showAddToFavoritesMenu();
    }
  }

  static void addTracksToQueue(AudioArtistUI ui, int itemId, int level)
  {
    // Single-level version: queues the ids found directly under itemId at the given level.
    int count = ui.commands.Pellatia_Command_GetMultiLevelTrackCount(playListId, playListName, itemId, level);
    if (count >= 0)
    {
      int[] ids = new int[count];
      int[] subIds = new int[count];
      int found = ui.commands.Pellatia_Command_GetMultiLevelTrackList(playListId, playListName, itemId, level, count, 0, ids, subIds);
      // Passes found rather than count, so only the ids that were actually fetched are used.
      ui.playerControl.setTrackIds(ids, found);
      ui.playerControl.showAddToFavoritesMenu();
    }
  }

  /**
   * Builds a custom playlist of every level-2 track under the level-1 entries of itemId, then
   * returns an intent for the player to the activity that started this one.
   */
  static void playArtistTracks(AudioArtistUI ui, String title, int itemId)
  {
    // The name is playListName followed by " (" and the title; for example, "Artists" and "Abba"
    // give "Artists (Abba".
    String name = new StringBuilder(String.valueOf(playListName)).append(" (").append(title).toString();
    int count = ui.commands.Pellatia_Command_GetMultiLevelTrackCount(playListId, playListName, itemId, 1);
    if (count >= 0)
    {
      int[] ids = new int[count];
      int[] subIds = new int[count];
      int found = ui.commands.Pellatia_Command_GetMultiLevelTrackList(playListId, playListName, itemId, 1, count, 0, ids, subIds);
      int total = 0;
      // The totals pass and the copy pass work the same way as in addArtistTracksToQueue.
      for (int n = 0; n < found; n++)
      {
        CTrackInfo info = new CTrackInfo();
        ui.commands.Pellatia_Command_GetTrackInfo(ids[n], info);
        total += ui.commands.Pellatia_Command_GetMultiLevelTrackCount(playListId, playListName, subIds[n], 2);
      }
      int[] allTracks = new int[total];
      int pos = 0;
      for (int n = 0; n < found; n++)
      {
        CTrackInfo info = new CTrackInfo();
        ui.commands.Pellatia_Command_GetTrackInfo(ids[n], info);
        int childCount = ui.commands.Pellatia_Command_GetMultiLevelTrackCount(playListId, playListName, subIds[n], 2);
        int[] childTracks = new int[childCount];
        int[] childSubIds = new int[childCount];
        ArtistItem child = (ArtistItem) ui.adapter.getChild(ui.groupIndex, n);
        ui.commands.Pellatia_Command_GetMultiLevelTrackList(playListId, playListName, child.index, 2, childCount, 0, childTracks, childSubIds);
        int k = 0;
        while (k < childCount)
        {
          allTracks[pos] = childTracks[k];
          k++;
          pos++;
        }
      }
      // custom playlists use the list id shifted by 14
      ui.commands.Pellatia_Command_CreateCustomPlayList(playListId + 14, name, allTracks, total, 0);
      // The player class depends on the preferences and playListId. The extras point it at the
      // custom list just saved.
      launchIntent = new Intent();
      launchIntent.setClassName(ui.getString(R.string.strPackageName),
          CTrackInfo.getPlayerClassName(PreferenceManager.getDefaultSharedPreferences(ui), playListId));
      launchIntent.putExtra("PlayListId", playListId + 14);
      launchIntent.putExtra("PlayListName", name);
      launchIntent.putExtra("CallFromNotification", 0);
      // Sort order 0 starts at index 0, with the title read from field 3 of ids[0]. Any other
      // order starts at the last track; for example, a total of 5 gives IndexNo 4.
      if (ui.playerControl.loadSortOrder() == 0)
      {
        String trackTitle = ui.commands.Pellatia_Command_GetTrackInfo(ids[0], 3, (String) null);
        launchIntent.putExtra("TrackTitle", trackTitle);
        launchIntent.putExtra("IndexNo", 0);
      }
      else
      {
        String trackTitle = ui.commands.Pellatia_Command_GetTrackInfo(allTracks[total - 1], 3, (String) null);
        launchIntent.putExtra("TrackTitle", trackTitle);
        launchIntent.putExtra("IndexNo", total - 1);
      }
      // Result 999 tells the caller to launch launchIntent. Audio starts it from onActivityResult.
      ui.setResult(999, launchIntent);
      ui.finish();
    }
  }

  /**
   * Single-level version of playArtistTracks: saves the fetched ids as the custom playlist and
   * returns the player intent.
   */
  static void playTracks(AudioArtistUI ui, String title, int itemId, int level)
  {
    String name = new StringBuilder(String.valueOf(playListName)).append(" (").append(title).toString();
    int count = ui.commands.Pellatia_Command_GetMultiLevelTrackCount(playListId, playListName, itemId, level);
    if (count >= 0)
    {
      int[] ids = new int[count];
      int[] subIds = new int[count];
      int found = ui.commands.Pellatia_Command_GetMultiLevelTrackList(playListId, playListName, itemId, level, count, 0, ids, subIds);
      ui.commands.Pellatia_Command_CreateCustomPlayList(playListId + 14, name, ids, found, 0);
      launchIntent = new Intent();
      launchIntent.setClassName(ui.getString(R.string.strPackageName),
          CTrackInfo.getPlayerClassName(PreferenceManager.getDefaultSharedPreferences(ui), playListId));
      launchIntent.putExtra("PlayListId", playListId + 14);
      launchIntent.putExtra("PlayListName", name);
      launchIntent.putExtra("CallFromNotification", 0);
      // The start position follows the same sort-order rule as in playArtistTracks, counted over
      // found ids; for example, 7 found with a non-zero order gives IndexNo 6.
      if (ui.playerControl.loadSortOrder() == 0)
      {
        String trackTitle = ui.commands.Pellatia_Command_GetTrackInfo(ids[0], 3, (String) null);
        launchIntent.putExtra("TrackTitle", trackTitle);
        launchIntent.putExtra("IndexNo", 0);
      }
      else
      {
        String trackTitle = ui.commands.Pellatia_Command_GetTrackInfo(ids[found - 1], 3, (String) null);
        launchIntent.putExtra("TrackTitle", trackTitle);
        launchIntent.putExtra("IndexNo", found - 1);
      }
      ui.setResult(999, launchIntent);
      ui.finish();
    }
  }

  /**
   * Saves the tracks under itemId as a custom playlist and opens TrackListUI on it. The result
   * comes back to onActivityResult under request 9999.
   */
  static void showTrackList(AudioArtistUI ui, String title, int itemId, int level)
  {
    // fullName must contain "(" before ")". For example, "Artists - Abba (12)" becomes "Artists -
    // Abba ". replace removes every occurrence of that substring, not only the last.
    String fullName = new StringBuilder(String.valueOf(playListName)).append(" - ").append(title).toString();
    // strip the last parenthesised part from the name
    String name = fullName.replace(fullName.substring(fullName.lastIndexOf("("), fullName.lastIndexOf(")") + 1), "");
    int count = ui.commands.Pellatia_Command_GetMultiLevelTrackCount(playListId, playListName, itemId, level);
    if (count >= 0)
    {
      int[] ids = new int[count];
      int[] subIds = new int[count];
      int found = ui.commands.Pellatia_Command_GetMultiLevelTrackList(playListId, playListName, itemId, level, count, 0, ids, subIds);
      ui.commands.Pellatia_Command_CreateCustomPlayList(playListId + 14, name, ids, found, 0);
      Intent intent = new Intent();
      intent.setClassName(ui.getString(R.string.strPackageName), "com.pellatia.library.TrackListUI");
      intent.putExtra("PlayListId", playListId + 14);
      intent.putExtra("PlayListName", name);
      intent.putExtra("TrackListTitle", title);
      ui.startActivityForResult(intent, 9999);
    }
  }

  @Override
  public final void onTrackSelected(String item, int action)
  {
    // Action 5 adds item to favourites and shows the outcome. It then still goes through the
    // resume-bar check below.
    if (action == 5)
    {
      int result = this.playerControl.addToFavorites(item);
      FavoriteMenu.showFavoriteResult(item, result);
    }
    boolean playbackOn = this.prefs.getBoolean("IsPlaybackOn", false);
    // Action 2 refreshes the resume bar only while the "IsPlaybackOn" preference is false; action
    // 40 always refreshes it.
    if (((action == 2) && (!playbackOn)) || (action == 40))
      LastPlayedTrack.updateViews(this);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 9999)
    {
      // A 999 result from TrackListUI is passed upward unchanged, and this screen closes so the
      // caller can start the player.
      if (resultCode == 999)
      {
        setResult(resultCode, data);
        finish();
      }
      else if ((resultCode == 0) || (resultCode == -555))
      {
        this.loader = new SortPlaylistTask2(this);
        this.loader.execute(new Context[] { this });
        Drawable arrow = getResources().getDrawable(R.drawable.artist_arrows);
        this.listView.setGroupIndicator(arrow);
        setTitle(getResources().getStringArray(R.array.strarrSubList)[playListId]);
        this.commands.Pellatia_Command_RemoveCustomPlayList(14 + playListId, playListName);
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    int currentOrientation = getRequestedOrientation();
    this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String screenOrientation = this.prefs.getString("prefKeyOrientation", "0");
    if ((screenOrientation.equalsIgnoreCase("Landscape")) && (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    else if ((screenOrientation.equalsIgnoreCase("Portrait")) && (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(R.layout.artist_main);
    // finish only schedules closing, so the rest of onCreate still runs.
    if (!AudioService.isServiceRunning())
    {
      finish();
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    Intent intent = getIntent();
    // Overwrites the static fields for every instance. A missing id defaults to 0, which is also
    // the strarrSubList index used for the title.
    playListId = intent.getIntExtra("PlayListId", 0);
    playListName = intent.getStringExtra("PlayListName");
    this.playerControl = new FavoriteMenu(1, this);
    this.playerControl.setMenuCallback(this);
    // The two actions shown on a long click: adding to favourites and playing all. Each carries
    // its own listener bound to this activity.
    LastPlayedTrack favoriteAction = new LastPlayedTrack();
    favoriteAction.setTitle("Add To Favorite");
    favoriteAction.setDrawable(getResources().getDrawable(R.drawable.omenu_addfav));
    favoriteAction.setClickListener(new AudioArtistActionListener(this));
    LastPlayedTrack playAllAction = new LastPlayedTrack();
    playAllAction.setTitle("Play All");
    playAllAction.setDrawable(getResources().getDrawable(R.drawable.now_playing));
    playAllAction.setClickListener(new AudioArtistEnqueueListener(this));
    this.listView = ((ExpandableListView)findViewById(R.id.artist_listView));
    this.listView.setOnChildClickListener(new AudioArtistChildClickListener(this));
    this.listView.setOnGroupClickListener(new AudioArtistGroupClickListener(this));
    this.listView.setOnItemLongClickListener(new AudioArtistLongClickListener(this, favoriteAction, playAllAction));
    // The list is filled by the background task. The group indicator and title are set right away.
    this.loader = new SortPlaylistTask2(this);
    this.loader.execute(new Context[] { this });
    Drawable arrow = getResources().getDrawable(R.drawable.artist_arrows);
    this.listView.setGroupIndicator(arrow);
    setTitle(getResources().getStringArray(R.array.strarrSubList)[playListId]);
  }

  @Override
  protected void onResume()
  {
    int currentOrientation = getRequestedOrientation();
    this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String screenOrientation = this.prefs.getString("prefKeyOrientation", "0");
    if ((screenOrientation.equalsIgnoreCase("Landscape")) && (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    else if ((screenOrientation.equalsIgnoreCase("Portrait")) && (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    PreferencesUI.loadTheme(this);
    // Binds this layout's resume bar, then fills it from the last played track.
    LastPlayedTrack.setupClick(this, R.id.tracklist_resume_bar);
    LastPlayedTrack.updateViews(this);
    super.onResume();
  }
}
