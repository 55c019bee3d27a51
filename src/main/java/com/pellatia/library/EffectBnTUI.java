/*
 * Activity showing bass and treble knobs with an equaliser graph, all read from the default shared
 * preferences. refreshViews inflates the layout again and rebinds every view. onCreate calls it
 * after prefs is set, and onConfigurationChanged calls it again so the views are rebuilt for the
 * new configuration. Knob clicks go to BassKnobListener and TrebleKnobListener, which hold this
 * activity.
 */
package com.pellatia.library;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.FavoriteMenu;
import com.pellatia.utils.GraphView;
import com.pellatia.utils.KnobView;
import com.pellatia.wp.R;

public class EffectBnTUI extends Activity
{
  CCommandFramework commands;
  GraphView graph;
  /**
   * Replaced by the preference bands on every refreshViews; the initial 9 bytes are not shown.
   */
  byte[] levels = new byte[9];
  SharedPreferences prefs;
  /**
   * Created once with the instance, so the same listeners are attached again after every
   * refreshViews.
   */
  private View.OnClickListener bassListener = new BassKnobListener(this);
  private View.OnClickListener trebleListener = new TrebleKnobListener(this);

  private void refreshViews()
  {
    // Inflating the layout discards the previous views, so every lookup below must be repeated on
    // each call.
    setContentView(R.layout.effect_bnt_main);
    LinearLayout bassLayout = (LinearLayout)findViewById(R.id.ebntui_bass);
    // Each section is filled only if its layout contains it; a missing section is skipped.
    if (bassLayout != null)
    {
      ((TextView)bassLayout.findViewById(R.id.eui_tvName)).setText("Bass  ");
      TextView bassValueView = (TextView)bassLayout.findViewById(R.id.eui_tvValue);
      // The stored value is cast to int before use, so the text and the knob show the same number.
      int bassValue = (int)AudioEffectPrefs.getBassValue(this.prefs);
      bassValueView.setText("" + bassValue);
      KnobView bassKnob = (KnobView)bassLayout.findViewById(R.id.eui_tvKnob);
      bassKnob.setOnClickListener(this.bassListener);
      bassKnob.setKnobValue(bassValue);
    }
    LinearLayout trebleLayout = (LinearLayout)findViewById(R.id.ebntui_treble);
    if (trebleLayout != null)
    {
      ((TextView)trebleLayout.findViewById(R.id.eui_tvName)).setText("Treble");
      TextView trebleValueView = (TextView)trebleLayout.findViewById(R.id.eui_tvValue);
      int trebleValue = (int)AudioEffectPrefs.getTrebleValue(this.prefs);
      trebleValueView.setText("" + trebleValue);
      KnobView trebleKnob = (KnobView)trebleLayout.findViewById(R.id.eui_tvKnob);
      trebleKnob.setOnClickListener(this.trebleListener);
      trebleKnob.setKnobValue(trebleValue);
    }
    // The graph is looked up inside its own container, and its field is replaced on every refresh.
    this.graph = ((GraphView)((RelativeLayout)findViewById(R.id.ebntui_graph)).findViewById(R.id.graph_view));
    this.levels = AudioEffectPrefs.loadEqBands(this.prefs);
    // The bands loaded from preferences are handed to the new graph view.
    this.graph.startAnalysis(this.levels, 0);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    refreshViews();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Orientation is applied before prefs is read and before the views are built.
    FavoriteMenu.applyOrientation(this);
    this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
    this.commands = new CCommandFramework();
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setTitle("Bass & Treble");
    refreshViews();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    PreferencesUI.loadTheme(this);
    // Orientation is applied again on every resume, so preference changes made elsewhere take
    // effect.
    FavoriteMenu.applyOrientation(this);
    super.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStop()
  {
    super.onStop();
  }
}
