/*
 * Runs a nine-band graphic equalizer screen where each band is a vertical seek bar with progress 0
 * to 12, standing for a gain of -6 to +6 kept in the bands array and drawn by the graph view.
 * onCreate builds the preset list from factory presets followed by user presets read from .peq
 * files, restores the current gains and preset name from preferences, and calls layoutUi. layoutUi
 * runs again on every orientation change. showPresetMenu lists presets to load or remove, and
 * showSaveDialog asks for a name that onTrackSelected uses to write a nine-byte file. persistBands
 * writes the gains and name back to preferences when the back key leaves the screen.
 */
package com.pellatia.library;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.FavoriteMenu;
import com.pellatia.utils.GraphView;
import com.pellatia.utils.ItemPickerDialog;
import com.pellatia.utils.TrackSelectListener;
import com.pellatia.utils.VerticalSeekBar;
import com.pellatia.wp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class EffectGeqUI extends Activity implements TrackSelectListener {
    private Display display;
    Button presetButton;
    GraphView graph;
    SharedPreferences preferences;
    CCommandFramework framework;
    private String[] presetNames;
    private int orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Set when the back key opens the save dialog for an unsaved preset, so that onTrackSelected
     * persists the gains and finishes the activity once the dialog answers.
     */
    private boolean pendingSave = false;
    /**
     * Name shown on the preset button and stored as the current equalizer name; onKeyDown treats
     * the value unsaved* (ignoring case) as edits that still need saving.
     */
    String presetName = "";
    /**
     * One gain per band, in the same order as freqLabels; seek bars show each gain as progress
     * gain + 6, and the files and loops here all assume exactly nine entries.
     */
    byte[] bands = new byte[9];
    private String[] freqLabels = new String[] {"50", "100", "200", "400", "800", "1.6K", "3.2K", "6.4K", "12.8K"};
    /**
     * Left padding applied by bindBand; layoutUi sets it before each call, using bandWidth taken
     * from the first bound seek bar.
     */
    private int bandPadding;
    private int labelPadding;
    private int bandWidth;
    private int bandHeight;
    /**
     * Mode passed to the graph view: 4 when the equalizer is enabled in preferences, otherwise 0.
     */
    int graphMode;
    /**
     * Raw list of EqPreset entries, with the factory presets from onCreate first and user presets
     * after them; menu item ids are indices into this list.
     */
    ArrayList presets = new ArrayList();

    /**
     * Every band layout reuses the same child ids, so the seek bar gets the unique id bandIdx +
     * 10, and the gain label is then placed below that id.
     */
    private void bindBand(int bandIdx, int layoutId) {
        RelativeLayout layout = findViewById(layoutId);
        layout.setPadding(bandPadding, layout.getPaddingTop(), layout.getPaddingRight(), layout.getPaddingBottom());

        TextView label = layout.findViewById(R.id.band_freq);
        label.setText(freqLabels[bandIdx]);
        label.setPadding(label.getPaddingLeft(), label.getPaddingTop(), label.getPaddingRight(), labelPadding);

        VerticalSeekBar seekBar = layout.findViewById(R.id.band00);
        seekBar.setId(bandIdx + 10);
        seekBar.setMax(12);
        // Progress is gain + 6, so a gain of -4 becomes progress 2 on the 0 to 12 scale.
        seekBar.setProgress(bands[bandIdx] + 6);
        seekBar.setOnSeekBarChangeListener(new GeqSeekBarListener(this));

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
        // Only the first call records the width, which layoutUi needs before it can compute the
        // padding for the other bands.
        if (bandWidth == 0)
            bandWidth = params.width;
        params.height = bandHeight;
        seekBar.setLayoutParams(params);

        TextView gainLabel = layout.findViewById(R.id.bands_value);
        gainLabel.setText(String.valueOf(seekBar.getCurrentProgress() - 6));
        params = (RelativeLayout.LayoutParams) gainLabel.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, bandIdx + 10);
        gainLabel.setLayoutParams(params);
        gainLabel.setPadding(gainLabel.getPaddingLeft(), labelPadding, gainLabel.getPaddingRight(), gainLabel.getPaddingBottom());

        // Tags cross-link the views: the gain label and the frequency label each reach the seek
        // bar through their tag, and the seek bar carries its gain label.
        gainLabel.setTag(seekBar);
        gainLabel.setOnClickListener(new SeekBarDecrementListener());

        seekBar.setTag(gainLabel);
        label.setTag(seekBar);
        label.setOnClickListener(new SeekBarIncrementListener());
    }

    // 90 shows the menu for loading a preset, 91 the menu for removing a saved one
    static void showPresetMenu(EffectGeqUI ui, int menuId) {
        // Each item id is the preset's index in presets, which lets the listener map the choice
        // back to an entry.
        if (menuId == 90) {
            ItemPickerDialog menu = new ItemPickerDialog(ui, 90);
            Resources resources = ui.getResources();
            for (int i = 0; i < ui.presets.size(); i++) {
                menu.addItemText(resources, ((EqPreset) ui.presets.get(i)).name, -1, i);
            }
            menu.setItemListener(new PresetSelectListener(ui));
            menu.buildDialog(ui.getString(R.string.strLoadPreset), R.drawable.cmenu_presets).show();
            return;
        }
        if (menuId == 91) {
            ItemPickerDialog menu = new ItemPickerDialog(ui, 91);
            Resources resources = ui.getResources();
            File internalDir = new File(ui.getFilesDir().getAbsolutePath());
            // Lists only files accepted by PresetFileFilter whose name without .peq matches a
            // preset name ignoring case, each with that preset's index as item id; with no files
            // at all, a toast is shown instead.
            if (internalDir.listFiles(new PresetFileFilter()).length > 0) {
                File[] presetFiles = internalDir.listFiles(new PresetFileFilter());
                for (File presetFile : presetFiles) {
                    String name = presetFile.getName().replace(".peq", "");
                    int presetIdx = -1;
                    for (int i = 0; i < ui.presets.size(); i++) {
                        if (name.compareToIgnoreCase(((EqPreset) ui.presets.get(i)).name) == 0) {
                            presetIdx = i;
                            break;
                        }
                    }
                    if (presetIdx != -1) {
                        menu.addItemText(resources, name, -1, presetIdx);
                    }
                }
                menu.setItemListener(new PresetDeleteListener(ui));
                menu.buildDialog(ui.getString(R.string.strRemovePreset), R.drawable.cmenu_presets).show();
                return;
            }
            Toast.makeText(ui, "No saved preset to remove", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the whole view tree from the layout resource, so it needs preferences, bands and
     * presetName to be set first; any exception is only printed and can leave the screen partly
     * built.
     */
    final void layoutUi() {
        try {
            setContentView(R.layout.effect_geq_main);

            RelativeLayout graphLayout = findViewById(R.id.egequi_graph);
            graph = graphLayout.findViewById(R.id.graph_view);
            if (AudioEffectPrefs.isEqEnabled(preferences))
                graphMode = 4;
            else
                graphMode = 0;
            graph.startAnalysis(bands, graphMode);

            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            display = windowManager.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            int screenWidth = display.getWidth();
            int screenHeight = display.getHeight();

            RelativeLayout.LayoutParams params;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the graph gets the screen width minus 200 dp, and each seek bar is
                // 122 dp tall.
                int graphWidth = screenWidth - (int) (200.0 * dm.density);
                params = (RelativeLayout.LayoutParams) graph.getLayoutParams();
                params.width = graphWidth;
                graph.setLayoutParams(params);
                bandHeight = (int) (dm.density * 122.0);
                labelPadding = 1;
            } else {
                // In portrait, 100 pixels come off the height and half of the rest is the seek bar
                // height. For example, 1280 gives 1180 and then 590, so the graph is 570 tall with
                // label padding 10. At 150 or less, the graph keeps the full half and the padding
                // is 1.
                screenHeight -= 100;
                int graphTotalHeight = (int) ((float) screenHeight * 0.5);
                int graphHeight;
                if (graphTotalHeight > 150) {
                    labelPadding = 10;
                    graphHeight = graphTotalHeight - 20;
                } else {
                    labelPadding = 1;
                    graphHeight = graphTotalHeight;
                }
                params = (RelativeLayout.LayoutParams) graph.getLayoutParams();
                params.height = graphHeight;
                graph.setLayoutParams(params);
                bandHeight = graphTotalHeight;
            }
            bandPadding = 10;

            // The first band is bound with padding 10 before the others because its seek bar
            // supplies bandWidth.
            bindBand(0, R.id.egequi_band00);

            bandPadding = 1;
            int bandsWidth = bandWidth * 9;
            if (bandsWidth < screenWidth - 20) {
                // Width left over beyond a 20-pixel margin is split into ten gaps: with a
                // 720-pixel screen and 60-pixel bands, (700 - 540) / 10 = 16. When the bands don't
                // fit, the padding stays 1.
                bandPadding = (screenWidth - 20 - bandsWidth) / 10;
            }

            bindBand(1, R.id.egequi_band01);
            bindBand(2, R.id.egequi_band02);
            bindBand(3, R.id.egequi_band03);
            bindBand(4, R.id.egequi_band04);
            bindBand(5, R.id.egequi_band05);
            bindBand(6, R.id.egequi_band06);
            bindBand(7, R.id.egequi_band07);
            bindBand(8, R.id.egequi_band08);

            RelativeLayout presetsLayout = findViewById(R.id.egequi_presets);
            presetButton = presetsLayout.findViewById(R.id.effect_ib_preset);
            presetButton.setOnClickListener(new Geq90ClickListener(this));
            // onTrackSelected updates this text after a save.
            presetButton.setText(presetName);

            Button btnRemove = presetsLayout.findViewById(R.id.effect_ib_remove);
            btnRemove.setOnClickListener(new Geq91ClickListener(this));

            Button btnSave = presetsLayout.findViewById(R.id.effect_ib_save);
            btnSave.setOnClickListener(new GeqToggleListener(this));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always writes the bands and name to preferences. First, if either differs from the stored
     * values (the name compared ignoring case), any non-empty text from describeDisabledEffects is
     * shown as a long toast.
     */
    final void persistBands() {
        byte[] savedGains = AudioEffectPrefs.loadEqBands(preferences);
        boolean hasChanged = false;

        for (int i = 0; i < 9; i++) {
            if (savedGains[i] != bands[i]) {
                hasChanged = true;
                break;
            }
        }
        if (!hasChanged && AudioEffectPrefs.getCurrentEqName(preferences).compareToIgnoreCase(presetName) != 0) {
            hasChanged = true;
        }

        if (hasChanged) {
            String status = AudioEffectPrefs.describeDisabledEffects(0, preferences, framework);
            if (status.length() != 0)
                Toast.makeText(getApplicationContext(), status, Toast.LENGTH_LONG).show();
        }

        AudioEffectPrefs.saveEqBands(preferences, bands);
        AudioEffectPrefs.saveEqName(preferences, presetName);
    }

    @Override
    public final void onTrackSelected(String selectedName, int folderType) {
        // Answers the dialog from showSaveDialog; calls with any folder type other than 3 are
        // ignored.
        if (folderType == 3) {
            // A null name while a save is pending discards the edits: the stored name (or the
            // first factory name) and the stored gains are restored, redrawn and persisted, and
            // the screen closes.
            if (selectedName == null && pendingSave) {
                presetName = AudioEffectPrefs.getCurrentEqName(preferences);
                if (presetName.length() == 0)
                    presetName = presetNames[0];
                bands = AudioEffectPrefs.loadEqBands(preferences);
                graph.startAnalysis(bands, graphMode);
                Toast.makeText(EffectGeqUI.this, "Unsaved preset is discarded",
                        Toast.LENGTH_SHORT).show();
                persistBands();
                setResult(RESULT_OK);
                finish();
            } else {
                String fileName = new StringBuilder(String.valueOf(selectedName)).append(".peq").toString();
                try {
                    // Writes the nine gains to <name>.peq in private storage, replacing any
                    // existing file of that name.
                    FileOutputStream fos = openFileOutput(fileName, Context.MODE_PRIVATE);
                    try {
                        fos.write(bands, 0, 9);
                        fos.close();
                        presetName = selectedName;
                        presetButton.setText(presetName);
                        // Entries below index presetNames.length are skipped. A match gets a copy
                        // of the gains, so later slider edits leave the saved preset unchanged.
                        for (int i = presetNames.length; i < presets.size(); i++) {
                            if (presetName.compareToIgnoreCase(((EqPreset) presets.get(i)).name) == 0) {
                                ((EqPreset) presets.get(i)).gains = bands.clone();
                                Toast.makeText(EffectGeqUI.this, "Existing preset overwritten.",
                                        Toast.LENGTH_SHORT).show();
                                if (pendingSave) {
                                    persistBands();
                                    setResult(RESULT_OK);
                                    finish();
                                }
                                return;
                            }
                        }
                        // With no match, the preset is appended with a copy of the gains, which
                        // makes it appear in both menus of showPresetMenu.
                        EqPreset entry = new EqPreset();
                        entry.name = selectedName;
                        for (int i = 0; i < 9; i++)
                            entry.gains[i] = bands[i];
                        presets.add(entry);
                    } catch (IOException ex) { ex.printStackTrace(); }
                } catch (FileNotFoundException ex) { ex.printStackTrace(); }
                // Reached after a new preset is added or a write fails; a pending save still
                // persists and closes the screen.
                if (pendingSave) {
                    persistBands();
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }
    }

    /**
     * Proposes the first name GEQ_PRESET_n not already used, ignoring case. With GEQ_PRESET_0 and
     * GEQ_PRESET_1 present, n is 2. The search ends because presets is finite.
     */
    final void showSaveDialog(boolean cancelVisible) {
        FavoriteMenu dialog = new FavoriteMenu(5, this);
        dialog.setMenuCallback(this);
        dialog.setShowCancelButton(cancelVisible);
        for (int suffix = 0; ;) {
            boolean found = false;
            for (int i = 0; i < presets.size(); i++) {
                if (((EqPreset) presets.get(i)).name.compareToIgnoreCase(new StringBuilder("GEQ_PRESET_").append(suffix).toString()) == 0) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                dialog.setFavoriteListName(new StringBuilder("GEQ_PRESET_").append(suffix).toString());
                dialog.showUrlDialog(R.string.strSavePreset, R.string.strSave, "  Preset Name:", 16);
                return;
            }
            suffix += 1;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stores the new orientation and rebuilds the layout from the current bands and
        // presetName, so unsaved slider edits survive the rotation.
        orientation = newConfig.orientation;
        layoutUi();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layoutUi reads this orientation to size the graph, so it has to be set before the call
        // at the end of this method.
        orientation = getResources().getConfiguration().orientation;
        FavoriteMenu.applyOrientation(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        framework = new CCommandFramework();
        // Names for the factory presets; index 0 is also the fallback current name.
        presetNames = getResources().getStringArray(R.array.strarrEffects);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();

        // Build factory presets
        EqPreset flatPreset = new EqPreset();
        flatPreset.name = presetNames[0];
        for (int i = 0; i < 9; i++)
            flatPreset.gains[i] = 0;
        presets.add(flatPreset);

        EqPreset heavyPreset = new EqPreset();
        heavyPreset.name = presetNames[1];
        heavyPreset.gains = new byte[] {6, -6, -2, -4, -1, -4, 2, -6, 6};
        presets.add(heavyPreset);

        EqPreset morePreset = new EqPreset();
        morePreset.name = presetNames[2];
        morePreset.gains = new byte[] {-3, 2, 4, 4, 4, 2, -1, -2, -2};
        presets.add(morePreset);

        EqPreset reduceTreblePreset = new EqPreset();
        reduceTreblePreset.name = presetNames[3];
        reduceTreblePreset.gains = new byte[] {0, 0, 0, 0, 0, 0, -3, -4, -5};
        presets.add(reduceTreblePreset);

        EqPreset lessPreset = new EqPreset();
        lessPreset.name = presetNames[4];
        lessPreset.gains = new byte[] {5, 1, -3, -3, -2, 1, 3, 3, 5};
        presets.add(lessPreset);

        // Load user presets from files
        File internalDir = new File(getFilesDir().getAbsolutePath());
        if (internalDir.listFiles(new PresetFileFilter()).length > 0) {
            File[] presetFiles = internalDir.listFiles(new PresetFileFilter());
            for (File presetFile : presetFiles) {
                EqPreset userPreset = new EqPreset();
                userPreset.name = presetFile.getName().replace(".peq", "");
                try {
                    FileInputStream fis = openFileInput(presetFile.getName());
                    // Each file holds the nine gain bytes written by onTrackSelected; a file that
                    // fails to open or read is not added.
                    fis.read(userPreset.gains, 0, 9);
                    fis.close();
                    presets.add(userPreset);
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        presetName = AudioEffectPrefs.getCurrentEqName(preferences);
        // An empty stored name is replaced by the first factory name, which is saved back so that
        // persistBands compares against it.
        if (presetName.length() == 0) {
            presetName = presetNames[0];
            AudioEffectPrefs.saveEqName(preferences, presetName);
        }
        bands = AudioEffectPrefs.loadEqBands(preferences);

        layoutUi();
        setTitle("Graphic Equalizer");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // For back or delete with a preset named unsaved*, the save dialog opens with cancel
        // shown, and false is returned without calling super, so the screen stays open until
        // onTrackSelected closes it. Otherwise the gains are persisted and RESULT_OK is set before
        // super handles the key.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DEL) {
            if (presetName.compareToIgnoreCase("unsaved*") == 0) {
                showSaveDialog(true);
                pendingSave = true;
                return false;
            }
            persistBands();
            setResult(RESULT_OK);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
