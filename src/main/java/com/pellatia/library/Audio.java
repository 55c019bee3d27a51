/*
 * Activity that shows a grid and starts the player for picks made in the lists it opens. onCreate
 * applies the orientation preference, inflates the grid, wires its click listener and creates a
 * FavoriteMenu that reports back through onTrackSelected. onResume applies orientation again, sets
 * the column count, gives the grid a new adapter and refreshes the resume bar. Option menu
 * selections go to the FavoriteMenu. A result code of 999 from a started activity carries an
 * intent that this activity launches.
 */
package com.pellatia.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.GridView;

import com.pellatia.utils.CTrackInfo;
import com.pellatia.utils.FavoriteMenu;
import com.pellatia.utils.LastPlayedTrack;
import com.pellatia.utils.TrackSelectListener;
import com.pellatia.wp.R;

public class Audio extends Activity implements TrackSelectListener
{
  /**
   * Set in onCreate; its column count is changed on every resume and configuration change.
   */
  GridView gridView;
  /**
   * Receives every options menu selection; created with mode 0 and this activity as its callback.
   */
  private FavoriteMenu playback;
  /**
   * Read again on each resume, so preference changes made elsewhere take effect there.
   */
  private SharedPreferences prefs;

  @Override
  public final void onTrackSelected(String item, int action)
  {
    // Action 2 refreshes the resume bar only while the "IsPlaybackOn" preference is false (default
    // false); action 40 always refreshes it, and action 3 opens item as a streaming URL. Other
    // actions are ignored.
    boolean playbackOn = this.prefs.getBoolean("IsPlaybackOn", false);
    if (((action == 2) && (!playbackOn)) || (action == 40))
      LastPlayedTrack.updateViews(this);
    else if (action == 3)
      CTrackInfo.openStreamingUrl(this, this.prefs, item);
  }

  /**
   * The tab has no player behind it to take a list's pick (999), so it starts the player with the
   * returned intent; a list's resume bar asks to continue (2), which a new player can only do as a
   * resume of the last played track (1).
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (resultCode == 999)
    {
      if (data.getIntExtra("CallFromNotification", 0) == 2)
        data.putExtra("CallFromNotification", 1);
      startActivity(data);
    }
    // The superclass is called for every result, including those that have already been handled
    // above.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    // getOrientation gives a Surface rotation constant, not a portrait or landscape flag.
    // Rotations 0 and 180 give 2 columns; anything else gives 4.
    int rotation = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
    // rotations 1 and 3 are landscape: show more columns
    if ((rotation != Surface.ROTATION_270) && (rotation != Surface.ROTATION_90))
      this.gridView.setNumColumns(2);
    else
      this.gridView.setNumColumns(4);
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The preference is matched case-insensitively against "Landscape" and "Portrait". The default
    // "0" matches neither, so the orientation is left as it is. A new orientation is requested
    // only when it differs from the current request.
    int currentOrientation = getRequestedOrientation();
    this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String screenOrientation = this.prefs.getString("prefKeyOrientation", "0");
    if ((screenOrientation.equalsIgnoreCase("Landscape")) && (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    else if ((screenOrientation.equalsIgnoreCase("Portrait")) && (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(R.layout.audio_grid);
    PreferencesUI.loadTheme(this);
    // The volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    this.gridView = ((GridView)findViewById(R.id.audio_grid));
    // Clicks on grid cells go to a PlaylistClickListener bound to this activity.
    this.gridView.setOnItemClickListener(new PlaylistClickListener(this));
    this.playback = new FavoriteMenu(0, this);
    // The menu reports actions back to onTrackSelected.
    this.playback.setMenuCallback(this);
    new CTrackInfo();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Item id 3 is not handled here. onOptionsItemSelected passes it and every other item to the
    // FavoriteMenu.
    menu.add(0, 3, 0, R.string.menuOpenUrl);
    return true;
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    // Returns true for every item, whatever the menu does with it.
    this.playback.onMenuItemSelected(menuItem);
    return true;
  }

  @Override
  protected void onResume()
  {
    // Orientation is checked again here because the preference may have changed while another
    // screen was in front.
    int currentOrientation = getRequestedOrientation();
    this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
    String screenOrientation = this.prefs.getString("prefKeyOrientation", "0");
    if ((screenOrientation.equalsIgnoreCase("Landscape")) && (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    else if ((screenOrientation.equalsIgnoreCase("Portrait")) && (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    int rotation = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
    // Uses the same column rule as onConfigurationChanged, so the grid is correct after returning
    // from another screen even if no configuration change arrived.
    if ((rotation != Surface.ROTATION_270) && (rotation != Surface.ROTATION_90))
    {
      this.gridView.setNumColumns(2);
    }
    else
    {
      this.gridView.setNumColumns(4);
    }
    PreferencesUI.loadTheme(this);
    if (this.gridView != null)
    {
      // A new adapter is built on each resume, so the grid is repopulated every time the screen
      // returns.
      AudioGridAdapter gridAdapter = new AudioGridAdapter(this, this);
      this.gridView.setAdapter(gridAdapter);
    }
    // Binds the resume bar for this layout before updateViews fills it.
    LastPlayedTrack.setupClick(this, R.id.audio_resume_bar);
    LastPlayedTrack.updateViews(this);
    super.onResume();
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }
}
