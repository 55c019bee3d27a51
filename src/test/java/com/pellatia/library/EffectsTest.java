/*
 * Drives PlayerUI and its effect screens and checks what the user sees (row status labels, band
 * values, toasts, dialog items) against what lands in default shared preferences and preset files.
 * Player tests go through openPlayer, which writes a long WAV and starts PlayerUI. It waits until
 * the licence check and the service-start task are both under way, then stops the checker and
 * reports a pass. Effect screens are opened by clicking a row and taking the recorded intent, or
 * by building that intent directly. The intent is kept so that back can pass the screen's result
 * to PlayerUI.
 */
package com.pellatia.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.pellatia.AppTestBase;
import com.pellatia.playerui.PlayerUI;
import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.GraphView;
import com.pellatia.utils.KnobView;
import com.pellatia.utils.MenuItem2;
import com.pellatia.utils.VerticalSeekBar;
import com.pellatia.wp.R;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The audio effects reached from PlayerUI's effect rows: graphic equaliser and its presets, bass and
 * treble knobs, reverb, stereo widening, and the rules that keep the effect groups apart.
 */
public class EffectsTest extends AppTestBase {
    /**
     * Set only by openPlayer; tests that open a screen through startScreen leave it null, so back
     * then delivers no result.
     */
    private PlayerUI ui;
    /**
     * The intent that started the latest screen; back hands it to PlayerUI with the result, and
     * bandSlidersMapAndRestore rebuilds the screen from it.
     */
    private Intent intent;
    /**
     * The latest screen's controller, kept so its instance state can be saved.
     */
    private ActivityController<? extends Activity> controller;

    /** Reads a field this package cannot see (PlayerUI's licence objects, GraphView's state). */
    private static Object get(Object o, String name) {
        // getDeclaredField sees only one class's own fields, so the lookup starts at the runtime
        // class and climbs through each superclass; reaching past Object without a match fails
        // with the field name.
        try {
            Class<?> c = o.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                    if (c == null) throw new AssertionError(name);
                }
            }
        } catch (IllegalAccessException e) {
            // setAccessible(true) comes first, so an access error here is unexpected and ends the
            // test.
            throw new AssertionError(e);
        }
    }

    /** Starts PlayerUI and answers its licence check as a passed check does. */
    private void openPlayer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // long enough not to end (and start the end-of-playlist art fade) during a test
        wav(new File(mediaDir(), "m/a.wav"), 60, 8000, 440, "Alpha", "Art", "Alb", "Gen");
        // Asks for track index 0, titled Alpha, of playlist 0, named All Tracks.
        Intent i = new Intent(app, PlayerUI.class).putExtra("PlayListId", 0).putExtra("PlayListName", "All Tracks")
                .putExtra("IndexNo", 0).putExtra("TrackTitle", "Alpha").putExtra("CallFromNotification", 0);
        ui = Robolectric.buildActivity(PlayerUI.class, i).setup().get();
        // Ready once PlayerUI holds a licenseChecker and a thread named ServiceStart AsyncTask
        // sits in a timed wait. Only then is the checker destroyed and the callback told allow, so
        // PlayerUI goes on as after a passed check.
        waitFor("licence check", 30000, () -> get(ui, "licenseChecker") != null && Thread.getAllStackTraces().keySet()
                .stream().anyMatch(t -> t.getName().equals("ServiceStart AsyncTask")
                        && t.getState() == Thread.State.TIMED_WAITING));
        ((LicenseChecker) get(ui, "licenseChecker")).onDestroy();
        ((LicenseCheckerCallback) get(ui, "licenseCallback")).allow();
        // The GEQ row's name label reads GEQ once the effect rows have been filled in.
        waitFor("effect rows", 20000, () -> "GEQ".equals(rowText(R.id.pui_esb_geq, R.id.tvName)));
    }

    private String rowText(int row, int id) {
        return ((TextView) ui.findViewById(row).findViewById(id)).getText().toString();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Starts the screen the row's click asked for, as Android would. */
    private <T extends Activity> T startFromRow(int row, Class<T> cls) {
        // The click only records a startActivityForResult, so the test takes the recorded intent
        // from the shadow and checks its target class. It stores the intent for back, then builds
        // the screen itself.
        ui.findViewById(row).performClick();
        intent = shadowOf(ui).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls);
    }

    /** Starts the screen with the intent EffectButtonClickListener builds. */
    private <T extends Activity> T startScreen(Class<T> cls) {
        // The component is the app's package-name string resource plus the screen's class name,
        // with no extras.
        intent = new Intent().setClassName(app.getString(R.string.strPackageName), cls.getName());
        return start(cls);
    }

    private <T extends Activity> T start(Class<T> cls) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        controller = c;
        // Waiting on the graph here means every screen's first computation has ended before the
        // test touches it.
        graphOf(c.get());
        return c.get();
    }

    /** Picks the item with this text in the latest list dialog. */
    private void pick(String text) {
        // Items are MenuItem2 entries compared by contentEquals on their text; the first match is
        // clicked by its position, and fail is reached only when none matches.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListAdapter a = d.getListView().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (text.contentEquals(((MenuItem2) a.getItem(i)).text)) {
                d.getListView().performItemClick(null, i, i);
                return;
            }
        }
        fail("no item " + text);
    }

    private static List<String> items() {
        ListAdapter a = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter();
        List<String> l = new ArrayList<>();
        // Item texts in adapter order, so a test can compare the whole list.
        for (int i = 0; i < a.getCount(); i++) l.add(((MenuItem2) a.getItem(i)).text.toString());
        return l;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time, event time and meta state are 0, and the event goes straight to the view
        // rather than through the window.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** Drags the bar from its middle to the given height (0 top, 1 bottom) and lets go. */
    private static void drag(View bar, float to) {
        // The drag starts at mid height, so to = 0 ends on the top edge and to = 1 on the bottom
        // edge; the move and the release land on the same point.
        float x = bar.getWidth() / 2f;
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, x, to * bar.getHeight());
        touch(bar, MotionEvent.ACTION_UP, x, to * bar.getHeight());
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // A click handler may post its work, so the main looper is idled to run it before the test
        // checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pressBack(Activity a) {
        // A full key press, down then up.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Leaves the screen with the back key and hands its result to PlayerUI. */
    private void back(Activity a) {
        // Back must finish the screen. PlayerUI, when it was started, then gets onActivityResult
        // with the kept intent and the screen's result code and data, which is not delivered
        // without this call.
        pressBack(a);
        assertTrue(a.isFinishing());
        if (ui != null) {
            shadowOf(ui).receiveResult(intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
    }

    /** Waits for the graph's computation to end and returns the curve it drew. */
    private int[] graphOf(Activity a) {
        GraphView g = a.findViewById(R.id.graph_view);
        // busy and magnitudes are read by reflection. waitFor keeps idling the main looper, so
        // work the computation posts there can run before busy clears.
        waitFor("graph", 30000, () -> !(Boolean) get(g, "busy"));
        return (int[]) get(g, "magnitudes");
    }

    @Test
    public void graphicEqualiser() throws Exception {
        openPlayer();
        // With fresh preferences the equaliser row shows OFF.
        assertEquals("OFF", rowText(R.id.pui_esb_geq, R.id.tvStatus));
        EffectGeqUI geq = startFromRow(R.id.pui_esb_geq, EffectGeqUI.class);
        View band0 = geq.findViewById(R.id.egequi_band00), band8 = geq.findViewById(R.id.egequi_band08);
        TextView value0 = band0.findViewById(R.id.bands_value), value8 = band8.findViewById(R.id.bands_value);
        // Band 0 is labelled 50 and band 8 is labelled 12.8K.
        assertEquals("50", ((TextView) band0.findViewById(R.id.band_freq)).getText().toString());
        assertEquals("12.8K", ((TextView) band8.findViewById(R.id.band_freq)).getText().toString());
        assertEquals("0", value8.getText().toString());
        // a tap on the value label steps the band down by one
        value0.performClick();
        assertEquals("-1", value0.getText().toString());
        assertEquals(-1, geq.bands[0]);
        // dragging band 8 to the top gives +6, marks the preset unsaved and redraws the graph
        drag(band8.findViewById(18), 0f);
        assertEquals("6", value8.getText().toString());
        assertEquals("unsaved*", geq.presetButton.getText().toString());
        int[] graph = graphOf(geq);
        // The last curve point is above 16 × 5 = 80 and the first is below zero, in line with band
        // 8 at +6 and band 0 at -1.
        assertTrue(graph[1023] > 16 * 5 && graph[0] < 0);
        // the preset button lists the built-in presets and loads one
        geq.presetButton.performClick();
        assertEquals(Arrays.asList("Flat", "Heavy", "Vocal", "Reduce Treble", "Loudness"), items());
        pick("Heavy");
        assertEquals("Heavy", geq.presetButton.getText().toString());
        // Picking a preset stores its nine band gains at once, one signed byte per band, and
        // switches the equaliser on.
        assertArrayEquals(new byte[] {6, -6, -2, -4, -1, -4, 2, -6, 6}, AudioEffectPrefs.loadEqBands(prefs()));
        assertTrue(AudioEffectPrefs.isEqEnabled(prefs()));
        assertEquals("-6", ((TextView) geq.findViewById(R.id.egequi_band01).findViewById(R.id.bands_value)).getText().toString());
        // With Heavy's first band at +6, the first curve point rises above 16 × 3 = 48.
        assertTrue(graphOf(geq)[0] > 16 * 3);
        back(geq);
        // Leaving the screen returns RESULT_OK, and PlayerUI's equaliser row then shows the preset
        // name.
        assertEquals(Activity.RESULT_OK, shadowOf(geq).getResultCode());
        assertEquals("Heavy", rowText(R.id.pui_esb_geq, R.id.tvStatus));
    }

    /** Saves the bands under this name through the Save button; returns the name the dialog offered. */
    private static String save(EffectGeqUI geq, String name) {
        // Returns what the name field held before it was replaced, which is the name the dialog
        // offered.
        geq.findViewById(R.id.effect_ib_save).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText field = d.findViewById(R.id.edt_url);
        String offered = field.getText().toString();
        field.setText(name);
        press(d, DialogInterface.BUTTON_POSITIVE);
        return offered;
    }

    @Test
    public void presetSaveLoadRemove() throws Exception {
        EffectGeqUI geq = startScreen(EffectGeqUI.class);
        // No player here. The bars with ids 10 and 14 become bands 0 and 4 in the saved file: a
        // drag to the bottom gives -6 and a drag to the top gives +6.
        drag(geq.findViewById(10), 1f);
        drag(geq.findViewById(14), 0f);
        // the dialog offers GEQ_PRESET_n and cuts the name at 16 characters
        assertEquals("GEQ_PRESET_0", save(geq, "A_NAME_OF_20_CHARS__"));
        String name = "A_NAME_OF_20_CHA";
        // A preset is stored as <name>.peq in the app's files directory, as nine raw band bytes.
        File file = new File(geq.getFilesDir(), name + ".peq");
        assertArrayEquals(new byte[] { -6, 0, 0, 0, 6, 0, 0, 0, 0 }, Files.readAllBytes(file.toPath()));
        assertEquals(name, geq.presetButton.getText().toString());
        // saving again under that name overwrites the file and the listed preset
        drag(geq.findViewById(14), 1f);
        save(geq, name);
        // Saving under a name already in use overwrites it, says so in a toast, and rewrites the
        // file with band 4 now at -6.
        assertEquals("Existing preset overwritten.", ShadowToast.getTextOfLatestToast());
        byte[] saved = { -6, 0, 0, 0, -6, 0, 0, 0, 0 };
        assertArrayEquals(saved, Files.readAllBytes(file.toPath()));
        geq.presetButton.performClick();
        // Loading Flat and then the saved name shows that the bands come back from the stored
        // preset, not from what the screen last held.
        pick("Flat");
        geq.presetButton.performClick();
        pick(name);
        assertArrayEquals(saved, geq.bands);
        back(geq);
        // a new screen reads the file back as a preset
        geq = startScreen(EffectGeqUI.class);
        geq.presetButton.performClick();
        pick("Flat");
        // Flat is nine zero bands.
        assertArrayEquals(new byte[9], geq.bands);
        geq.presetButton.performClick();
        // Five built-in presets plus the one saved file.
        assertEquals(6, items().size());
        pick(name);
        assertArrayEquals(saved, geq.bands);
        // Band 4's label follows the loaded preset.
        assertEquals("-6", ((TextView) geq.findViewById(R.id.egequi_band04).findViewById(R.id.bands_value)).getText().toString());
        // Remove lists the saved presets only; removing the current one falls back to Flat
        geq.findViewById(R.id.effect_ib_remove).performClick();
        assertEquals(Arrays.asList(name), items());
        pick(name);
        assertFalse(file.exists());
        assertEquals("Preset <" + name + "> is removed", ShadowToast.getTextOfLatestToast());
        assertEquals("Flat", geq.presetButton.getText().toString());
        // Falling back to Flat also marks the equaliser as off in preferences.
        assertFalse(AudioEffectPrefs.isEqEnabled(prefs()));
        geq.findViewById(R.id.effect_ib_remove).performClick();
        // With the file gone, Remove only shows a toast.
        assertEquals("No saved preset to remove", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingUnsavedAsksToSave() throws Exception {
        EffectGeqUI geq = startScreen(EffectGeqUI.class);
        // Band 2 to the bottom (-6) leaves the preset unsaved.
        drag(geq.findViewById(12), 1f);
        pressBack(geq);
        // Back with unsaved bands opens a dialog instead of finishing.
        assertFalse(geq.isFinishing());
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button discards the change and finishes, leaving the stored bands at nine
        // zeros.
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Unsaved preset is discarded", ShadowToast.getTextOfLatestToast());
        assertTrue(geq.isFinishing());
        assertArrayEquals(new byte[9], AudioEffectPrefs.loadEqBands(prefs()));
        // saving on the way out stores the file and the bands
        geq = startScreen(EffectGeqUI.class);
        drag(geq.findViewById(12), 1f);
        pressBack(geq);
        // The positive button saves under the name the dialog offers, GEQ_PRESET_0, stores the
        // bands and the name in preferences, then finishes.
        press((AlertDialog) ShadowAlertDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(geq.isFinishing());
        assertTrue(new File(geq.getFilesDir(), "GEQ_PRESET_0.peq").exists());
        assertEquals("GEQ_PRESET_0", AudioEffectPrefs.getCurrentEqName(prefs()));
        assertEquals(-6, AudioEffectPrefs.loadEqBands(prefs())[2]);
    }

    @Test
    public void bandSlidersMapAndRestore() throws Exception {
        EffectGeqUI geq = startScreen(EffectGeqUI.class);
        View band3 = geq.findViewById(R.id.egequi_band03);
        VerticalSeekBar bar = band3.findViewById(13);
        TextView freq = band3.findViewById(R.id.band_freq), value = band3.findViewById(R.id.bands_value);
        // bar progress 0..12 is gain -6..+6; the ends clamp
        assertEquals(12, bar.getMax());
        // Progress 6 is the middle of 0..12, which is a gain of 0.
        assertEquals(6, bar.getCurrentProgress());
        drag(bar, 1f);
        // A drag to the bottom gives progress 0, the -6 end.
        assertEquals(0, bar.getCurrentProgress());
        assertEquals("-6", value.getText().toString());
        // A tap on the value label steps down, but -6 is the floor, so the value stays.
        value.performClick();
        assertEquals("-6", value.getText().toString());
        // Each tap on the frequency label steps the band up by one: -6, -5, then -4.
        freq.performClick();
        freq.performClick();
        assertEquals("-4", value.getText().toString());
        assertEquals(-4, geq.bands[3]);
        // the bar keeps its value when the screen is rebuilt from its parcelled saved state
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        // Writing the bundle to a Parcel and reading it back forces each view's saved state
        // through its Parcelable code; a bundle kept in memory would only hold the live objects.
        Parcel p = Parcel.obtain();
        p.writeBundle(saved);
        p.setDataPosition(0);
        Bundle state = p.readBundle(EffectsTest.class.getClassLoader());
        // Same intent, built with the parcelled state.
        geq = Robolectric.buildActivity(EffectGeqUI.class, intent).setup(state).get();
        assertEquals(-4, geq.bands[3]);
        assertEquals("-4", ((TextView) geq.findViewById(R.id.egequi_band03).findViewById(R.id.bands_value)).getText().toString());
    }

    @Test
    public void bassAndTreble() throws Exception {
        // a previous session left the equaliser and stereo widening on; the service applies them at start
        AudioEffectPrefs.saveEqBands(prefs(), new byte[] { 3, 0, 0, 0, 0, 0, 0, 0, 0 });
        AudioEffectPrefs.saveEqName(prefs(), "Mine");
        prefs().edit().putBoolean("effectsSWFlag", true).commit();
        openPlayer();
        // The saved name Mine shows on the equaliser row.
        assertEquals("Mine", rowText(R.id.pui_esb_geq, R.id.tvStatus));
        EffectBnTUI bnt = startFromRow(R.id.pui_esb_bass, EffectBnTUI.class);
        View bass = bnt.findViewById(R.id.ebntui_bass), treble = bnt.findViewById(R.id.ebntui_treble);
        KnobView knob = bass.findViewById(R.id.eui_tvKnob);
        // a touch at the top of the knob is the middle of its range
        touch(knob, MotionEvent.ACTION_DOWN, knob.getWidth() / 2, 0);
        touch(knob, MotionEvent.ACTION_UP, knob.getWidth() / 2, 0);
        // The label is checked in a loop that runs the looper, until it reads 50.
        waitFor("bass value", 5000, () -> "50".equals(((TextView) bass.findViewById(R.id.eui_tvValue)).getText().toString()));
        // Turning bass on switched off both other groups, and the toast names both.
        assertEquals("GEQ effect is turned off, Stereo Widening effect is turned off", ShadowToast.getTextOfLatestToast());
        assertEquals(50f, AudioEffectPrefs.getBassValue(prefs()), 0f);
        assertFalse(AudioEffectPrefs.isEqEnabled(prefs()));
        assertFalse(AudioEffectPrefs.isStereoWideningOn(prefs()));
        KnobView knob2 = treble.findViewById(R.id.eui_tvKnob);
        // A touch at the right edge at mid height gives the treble knob 80.
        touch(knob2, MotionEvent.ACTION_DOWN, knob2.getWidth(), knob2.getHeight() / 2);
        touch(knob2, MotionEvent.ACTION_UP, knob2.getWidth(), knob2.getHeight() / 2);
        waitFor("treble value", 5000, () -> "80".equals(((TextView) treble.findViewById(R.id.eui_tvValue)).getText().toString()));
        assertEquals(80f, AudioEffectPrefs.getTrebleValue(prefs()), 0f);
        back(bnt);
        // After returning, both bass and treble rows show ON, and the equaliser and widening rows
        // show OFF.
        assertEquals("ON", rowText(R.id.pui_esb_bass, R.id.tvStatus));
        assertEquals("ON", rowText(R.id.pui_esb_treble, R.id.tvStatus));
        assertEquals("OFF", rowText(R.id.pui_esb_geq, R.id.tvStatus));
        assertEquals("OFF", rowText(R.id.pui_esb_sw, R.id.tvStatus));
        // the treble row opens the same screen with the stored values
        bnt = startFromRow(R.id.pui_esb_treble, EffectBnTUI.class);
        // The bass knob keeps the stored 50.
        assertEquals(50f, ((KnobView) bnt.findViewById(R.id.ebntui_bass).findViewById(R.id.eui_tvKnob)).getKnobValue(), 0f);
        assertEquals("80", ((TextView) bnt.findViewById(R.id.ebntui_treble).findViewById(R.id.eui_tvValue)).getText().toString());
        // A drag to the end stop that the system cancels leaves the knob taking touches.
        View treble2 = bnt.findViewById(R.id.ebntui_treble);
        KnobView knob3 = treble2.findViewById(R.id.eui_tvKnob);
        touch(knob3, MotionEvent.ACTION_DOWN, knob3.getWidth() / 2, 0);
        touch(knob3, MotionEvent.ACTION_MOVE, knob3.getWidth() / 2, knob3.getHeight());
        touch(knob3, MotionEvent.ACTION_CANCEL, knob3.getWidth() / 2, knob3.getHeight());
        // After the cancel, a new down must still be consumed; dispatchTouchEvent returns true.
        assertTrue(knob3.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, knob3.getWidth() / 2, 0, 0)));
        touch(knob3, MotionEvent.ACTION_UP, knob3.getWidth() / 2, 0);
        // A tap at the top sets the middle value again, 50.
        waitFor("treble value", 5000, () -> "50".equals(((TextView) treble2.findViewById(R.id.eui_tvValue)).getText().toString()));
    }

    @Test
    public void reverb() throws Exception {
        openPlayer();
        ui.findViewById(R.id.pui_esb_reverb).performClick();
        // The dialog lists the reverb environments in the same order as the string array.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.strarrReverbEnvironments)), items());
        pick("Hall");
        assertEquals("Hall", rowText(R.id.pui_esb_reverb, R.id.tvStatus));
        assertEquals("Reverb environment is set to  Hall", ShadowToast.getTextOfLatestToast());
        // Hall is stored as environment id 4, and OFF is stored as 0.
        assertEquals(4, prefs().getInt("effectsReverbEnvironmentId", -1));
        ui.findViewById(R.id.pui_esb_reverb).performClick();
        pick("OFF");
        assertEquals("OFF", rowText(R.id.pui_esb_reverb, R.id.tvStatus));
        assertEquals(0, prefs().getInt("effectsReverbEnvironmentId", -1));
    }

    @Test
    public void stereoWidening() throws Exception {
        // A nonzero stored bass value alone makes the bass row show ON.
        prefs().edit().putFloat("effectsBassValue", 40f).commit();
        openPlayer();
        assertEquals("ON", rowText(R.id.pui_esb_bass, R.id.tvStatus));
        ui.findViewById(R.id.pui_esb_sw).performClick();
        // Turning stereo widening on turns bass and treble off, and the rows change with it.
        assertEquals("Bass & Treble effect is turned off, Stereo Widening effect turned ON", ShadowToast.getTextOfLatestToast());
        assertEquals("ON", rowText(R.id.pui_esb_sw, R.id.tvStatus));
        assertEquals("OFF", rowText(R.id.pui_esb_bass, R.id.tvStatus));
        assertTrue(AudioEffectPrefs.isStereoWideningOn(prefs()));
        // A second click toggles widening off; this toast names only widening.
        ui.findViewById(R.id.pui_esb_sw).performClick();
        assertEquals("Stereo Widening effect turned OFF", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", rowText(R.id.pui_esb_sw, R.id.tvStatus));
    }

    @Test
    public void effectGroupsSwitchEachOtherOff() {
        // No activity here: the rules are called on AudioEffectPrefs directly with a new
        // CCommandFramework.
        CCommandFramework cf = new CCommandFramework();
        String[] expected = { "Bass & Treble effect is turned off, Stereo Widening effect is turned off",
                "GEQ effect is turned off, Stereo Widening effect is turned off",
                "GEQ effect is turned off, Bass & Treble effect is turned off" };
        // kept is the group left on: 0 is the equaliser, 1 is bass and treble, 2 is stereo
        // widening. Each expected text names the other two groups in that order.
        for (int kept = 0; kept < 3; kept++) {
            // Each pass turns all three groups on again: a band at 2, treble at 30 and the
            // widening flag set.
            AudioEffectPrefs.saveEqBands(prefs(), new byte[] { 0, 0, 0, 0, 2, 0, 0, 0, 0 });
            AudioEffectPrefs.saveEqName(prefs(), "Mine");
            AudioEffectPrefs.setBassAndTreble(prefs(), cf, 0f, 30f);
            prefs().edit().putBoolean("effectsSWFlag", true).commit();
            assertEquals(expected[kept], AudioEffectPrefs.describeDisabledEffects(kept, prefs(), cf));
            assertEquals(kept == 0, AudioEffectPrefs.isEqEnabled(prefs()));
            // A switched-off equaliser reports the name Equalizer Off.
            assertEquals(kept == 0 ? "Mine" : "Equalizer Off", AudioEffectPrefs.getCurrentEqName(prefs()));
            // Treble 30 survives only when bass and treble is the kept group; otherwise it is
            // reset to 0.
            assertEquals(kept == 1 ? 30f : 0f, AudioEffectPrefs.getTrebleValue(prefs()), 0f);
            assertEquals(kept == 2, AudioEffectPrefs.isStereoWideningOn(prefs()));
            // nothing left to turn off
            assertEquals("", AudioEffectPrefs.describeDisabledEffects(kept, prefs(), cf));
        }
    }
}
