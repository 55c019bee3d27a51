/*
 * Stores audio effect settings (graphic EQ bands and name, bass, treble, stereo widening, reverb
 * environment) in SharedPreferences and sends them to the command framework. Setters commit a new
 * value and then call a matching apply method, which reads the value back from the preferences and
 * sends it, so the commit has to come first. The disable helpers and setBassAndTreble report
 * whether anything changed, and describeDisabledEffects turns those results into a note for the
 * user. Crossfade and gapless values are not stored here; they are read from existing preference
 * keys, or forced, and sent as a PlaybackSettings object.
 */
package com.pellatia.library;

import android.content.SharedPreferences;

import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.PlaybackSettings;

public final class AudioEffectPrefs
{
  /**
   * Serves both as the fallback in getCurrentEqName and as the name disableEq saves, so once the
   * EQ is cleared the stored name equals the default.
   */
  private static String defaultEqName = "Equalizer Off";

  /**
   * Turns off every effect group except the one chosen by keptEffect: 1 keeps bass and treble, 2
   * keeps stereo widening, any other value keeps the EQ. Returns a comma-joined note of what was
   * actually turned off, or "" when nothing changed.
   */
  public static String describeDisabledEffects(int keptEffect, SharedPreferences prefs, CCommandFramework framework)
  {
    String message = "";
    boolean firstOff;
    boolean secondOff;
    switch (keptEffect)
    {
    default:
      firstOff = setBassAndTreble(prefs, framework, 0.0F, 0.0F);
      if (firstOff)
        message = "Bass & Treble effect is turned off";
      secondOff = disableStereoWidening(prefs, framework);
      if (secondOff)
      {
        // The separator is added only when the first effect was turned off. If only stereo
        // widening was on, the note is just "Stereo Widening effect is turned off"; if both
        // effects were on, the two phrases are joined by ", ".
        if (firstOff)
          message = message + ", ";
        message = message + "Stereo Widening effect is turned off";
      }
      break;
    // disableEq only rewrites stored preferences and sends no framework command, whereas
    // disableStereoWidening and setBassAndTreble also push the change.
    case 1:
      firstOff = disableEq(prefs);
      if (firstOff)
        message = "GEQ effect is turned off";
      secondOff = disableStereoWidening(prefs, framework);
      if (secondOff)
      {
        if (firstOff)
          message = message + ", ";
        message = message + "Stereo Widening effect is turned off";
      }
      break;
    case 2:
      firstOff = disableEq(prefs);
      if (firstOff)
        message = "GEQ effect is turned off";
      secondOff = setBassAndTreble(prefs, framework, 0.0F, 0.0F);
      if (secondOff)
      {
        if (firstOff)
          message = message + ", ";
        message = message + "Bass & Treble effect is turned off";
      }
      break;
    }
    return message;
  }

  public static void resetCrossFade(CCommandFramework framework)
  {
    // Sends crossfade 0 with gapless on straight to the framework and leaves the stored crossfade
    // and gapless preferences untouched.
    PlaybackSettings settings = new PlaybackSettings();
    settings.CrossFadeSecond = 0;
    settings.gaplessPlayback = 1;
    framework.Pellatia_Command_CrossFadeInfo(settings);
  }

  public static void applyStereoWidening(SharedPreferences prefs, CCommandFramework framework)
  {
    if (isStereoWideningOn(prefs))
      framework.Pellatia_Command_SetSW(1);
    else
    	framework.Pellatia_Command_SetSW(0);
  }

  public static void saveEqName(SharedPreferences prefs, String eqName)
  {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("effectsCurrentEqName", eqName);
    editor.commit();
  }

  /**
   * Private, so the flag changes only through toggleStereoWidening or disableStereoWidening, and
   * each of those sends the new state right after.
   */
  private static void saveStereoWideningFlag(SharedPreferences prefs, boolean on)
  {
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("effectsSWFlag", on);
    editor.commit();
  }

  /**
   * Always stores exactly 9 bands, so bands needs at least 9 entries. The EQ flag is
   * set when any band is nonzero, so an all-zero array marks the EQ as off.
   */
  public static void saveEqBands(SharedPreferences prefs, byte[] bands)
  {
    boolean eqOn = false;
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("effectsBandCount", 9);
    for (int i = 0; i < 9; i++)
    {
      // Each byte is widened to int with its sign kept, so a band of -6 is stored as -6;
      // loadEqBands casts it back to byte.
      editor.putInt("effectsBandValue_" + i, bands[i]);
      if (bands[i] != 0)
        eqOn = true;
    }
    editor.putBoolean("effectsEQFlag", eqOn);
    editor.commit();
  }

  public static boolean isStereoWideningOn(SharedPreferences prefs)
  {
    return prefs.getBoolean("effectsSWFlag", false);
  }

  /**
   * Each value is compared exactly with its stored value (default 0.0), and only a value that
   * differs is committed and sent. Example: with stored bass 0.0 and treble 3.0, a call with 0.0
   * and 0.0 writes and sends only the treble and returns true.
   */
  public static boolean setBassAndTreble(SharedPreferences prefs, CCommandFramework framework, float bass, float treble)
  {
    boolean changed = false;
    float storedBass = getBassValue(prefs);
    if (bass != storedBass)
    {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putFloat("effectsBassValue", bass);
      editor.commit();
      applyBassValue(prefs, framework);
      changed = true;
    }
    float storedTreble = getTrebleValue(prefs);
    if (treble != storedTreble)
    {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putFloat("effectsTrebleValue", treble);
      editor.commit();
      applyTrebleValue(prefs, framework);
      changed = true;
    }
    return changed;
  }

  /**
   * Returns false, and sends nothing, when the id already matches. Id 0 stores the name "OFF"
   * whatever environmentName holds, matching the default in getReverbEnvironmentName.
   */
  public static boolean setReverbEnvironment(SharedPreferences prefs, CCommandFramework framework, int environmentId, String environmentName)
  {
    boolean changed = true;
    if (getReverbEnvironmentId(prefs) != environmentId)
    {
      SharedPreferences.Editor editor = prefs.edit();
      editor.putInt("effectsReverbEnvironmentId", environmentId);
      if (environmentId != 0)
        editor.putString("effectsReverbEnvironmentName", environmentName);
      else
        editor.putString("effectsReverbEnvironmentName", "OFF");
      editor.commit();
      // Runs after the commit because applyReverbEnvironment reads the id back from the
      // preferences.
      applyReverbEnvironment(prefs, framework);
    }
    else
    {
      changed = false;
    }
    return changed;
  }

  public static void toggleStereoWidening(SharedPreferences prefs, CCommandFramework framework)
  {
    // The flag is inverted in storage first, and applyStereoWidening then sends the stored value,
    // so the framework and the preferences end up agreeing.
    saveStereoWideningFlag(prefs, !isStereoWideningOn(prefs));
    applyStereoWidening(prefs, framework);
  }

  public static void applyBassValue(SharedPreferences prefs, CCommandFramework framework)
  {
    framework.Pellatia_Command_SetBassValue(getBassValue(prefs));
  }

  public static void applyTrebleValue(SharedPreferences prefs, CCommandFramework framework)
  {
    framework.Pellatia_Command_SetTrebleValue(getTrebleValue(prefs));
  }

  public static void applyReverbEnvironment(SharedPreferences prefs, CCommandFramework framework)
  {
    framework.Pellatia_Command_SetReverbEnvironment(getReverbEnvironmentId(prefs));
  }

  public static void applyCrossFadeSettings(SharedPreferences prefs, CCommandFramework framework)
  {
    PlaybackSettings settings = new PlaybackSettings();
    // The crossfade length is stored as a string with "3" as the default; a value that is not an
    // integer string makes parseInt throw NumberFormatException.
    settings.CrossFadeSecond = Integer.parseInt(prefs.getString("prefKeyCrossfadingSecond", "3"));
    // Gapless takes priority over crossfade. Gapless on with "5" sends 0 seconds and gapless 1;
    // gapless off with "5" sends 5 and 0; gapless off with "0" sends 0 and 1. So gapless is 1
    // whenever the seconds sent are 0.
    if (prefs.getBoolean("prefKeyGaplessPlayback", false))
    {
      settings.CrossFadeSecond = 0;
      settings.gaplessPlayback = 1;
    }
    else if (settings.CrossFadeSecond != 0)
    {
      settings.gaplessPlayback = 0;
    }
    else
    {
      settings.gaplessPlayback = 1;
    }
    framework.Pellatia_Command_CrossFadeInfo(settings);
  }

  public static boolean isEqEnabled(SharedPreferences prefs)
  {
    return prefs.getBoolean("effectsEQFlag", false);
  }

  public static String getCurrentEqName(SharedPreferences prefs)
  {
    return prefs.getString("effectsCurrentEqName", defaultEqName);
  }

  public static float getBassValue(SharedPreferences prefs)
  {
    return prefs.getFloat("effectsBassValue", 0.0F);
  }

  public static float getTrebleValue(SharedPreferences prefs)
  {
    return prefs.getFloat("effectsTrebleValue", 0.0F);
  }

  public static String getReverbEnvironmentName(SharedPreferences prefs)
  {
    return prefs.getString("effectsReverbEnvironmentName", "OFF");
  }

  public static byte[] loadEqBands(SharedPreferences prefs)
  {
    byte[] bands = new byte[9];
    // Reads as many bands as the stored count says, defaulting to 9. Absent keys read as 0, so
    // with no saved EQ the result is nine zeros.
    int bandCount = prefs.getInt("effectsBandCount", 9);
    for (int i = 0; i < bandCount; i++)
      bands[i] = (byte)prefs.getInt("effectsBandValue_" + i, 0);
    return bands;
  }

  private static int getReverbEnvironmentId(SharedPreferences prefs)
  {
    return prefs.getInt("effectsReverbEnvironmentId", 0);
  }

  public static void applyEqGraphData(SharedPreferences prefs, CCommandFramework framework)
  {
    // Reads the same keys as loadEqBands but keeps the values as int, then passes them to
    // ComputeGraphData with a 1024-entry int array and the number 4.
    int bandCount = prefs.getInt("effectsBandCount", 9);
    int[] bands = new int[9];
    int[] graphData = new int[1024];
    for (int i = 0; i < bandCount; i++)
      bands[i] = prefs.getInt("effectsBandValue_" + i, 0);
    framework.Pellatia_Command_ComputeGraphData(bands, graphData, 4);
  }

  private static boolean disableStereoWidening(SharedPreferences prefs, CCommandFramework framework)
  {
    boolean turnedOff = false;
    // Acts only when the flag is on, so the return value tells whether anything was written and
    // sent.
    if (isStereoWideningOn(prefs))
    {
      saveStereoWideningFlag(prefs, false);
      applyStereoWidening(prefs, framework);
      turnedOff = true;
    }
    return turnedOff;
  }

  private static boolean disableEq(SharedPreferences prefs)
  {
    boolean turnedOff = false;
    if (isEqEnabled(prefs))
    {
      // An all-zero array makes saveEqBands store the EQ flag as false, so isEqEnabled returns
      // false afterwards.
      saveEqBands(prefs, new byte[9]);
      saveEqName(prefs, defaultEqName);
      turnedOff = true;
    }
    return turnedOff;
  }
}
