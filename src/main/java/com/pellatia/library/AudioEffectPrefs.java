package com.pellatia.library;

import android.content.SharedPreferences;

import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.PlaybackSettings;

/**
 * Static helpers that keep audio effect settings in SharedPreferences and push them to the engine
 * through CCommandFramework.
 */
public final class AudioEffectPrefs
{
  private static String defaultEqName = "Equalizer Off";

  /**
   * Turns off every effect group except the one chosen by paramInt: 1 keeps bass and treble, 2
   * keeps stereo widening, any other value keeps the EQ. Returns a comma-joined note of what was
   * actually turned off, or "" when nothing changed.
   */
  public static String describeDisabledEffects(int paramInt, SharedPreferences paramSharedPreferences, CCommandFramework paramCCommandFramework)
  {
    String str = "";
    boolean bool1;
    boolean bool2;
    switch (paramInt)
    {
    default:
      // Zero bass and treble counts as off, so this returns true only when either value was
      // nonzero before.
      bool1 = setBassAndTreble(paramSharedPreferences, paramCCommandFramework, 0.0F, 0.0F);
      if (bool1)
        str = "Bass & Treble effect is turned off";
      bool2 = disableStereoWidening(paramSharedPreferences, paramCCommandFramework);
      if (bool2)
      {
        // The separator goes in only when a first message exists, so a lone second message never
        // starts with ", ".
        if (bool1)
          str = str + ", ";
        str = str + "Stereo Widening effect is turned off";
      }
      break;
    case 1:
      // disableEq only rewrites prefs and sends nothing to the engine, unlike the other two
      // disable paths.
      bool1 = disableEq(paramSharedPreferences);
      if (bool1)
        str = "GEQ effect is turned off";
      bool2 = disableStereoWidening(paramSharedPreferences, paramCCommandFramework);
      if (bool2)
      {
        if (bool1)
          str = str + ", ";
        str = str + "Stereo Widening effect is turned off";
      }
      break;
    case 2:
      bool1 = disableEq(paramSharedPreferences);
      if (bool1)
        str = "GEQ effect is turned off";
      bool2 = setBassAndTreble(paramSharedPreferences, paramCCommandFramework, 0.0F, 0.0F);
      if (bool2)
      {
        if (bool1)
          str = str + ", ";
        str = str + "Bass & Treble effect is turned off";
      }
      break;
    }
    return str;
  }

  /**
   * Sends zero crossfade with gapless on without touching the stored crossfade prefs, so
   * applyCrossFadeSettings brings them back later.
   */
  public static void resetCrossFade(CCommandFramework paramCCommandFramework)
  {
    PlaybackSettings localPlaybackSettings = new PlaybackSettings();
    localPlaybackSettings.CrossFadeSecond = 0;
    localPlaybackSettings.gaplessPlayback = 1;
    paramCCommandFramework.Pellatia_Command_CrossFadeInfo(localPlaybackSettings);
  }

  public static void applyStereoWidening(SharedPreferences paramSharedPreferences, CCommandFramework paramCCommandFramework)
  {
    if (isStereoWideningOn(paramSharedPreferences))
      paramCCommandFramework.Pellatia_Command_SetSW(1);
    else
    	paramCCommandFramework.Pellatia_Command_SetSW(0);
  }

  /**
   * commit() writes synchronously, so a read right after sees the new name.
   */
  public static void saveEqName(SharedPreferences paramSharedPreferences, String paramString)
  {
    SharedPreferences.Editor localEditor = paramSharedPreferences.edit();
    localEditor.putString("effectsCurrentEqName", paramString);
    localEditor.commit();
  }

  private static void saveStereoWideningFlag(SharedPreferences paramSharedPreferences, boolean paramBoolean)
  {
    SharedPreferences.Editor localEditor = paramSharedPreferences.edit();
    localEditor.putBoolean("effectsSWFlag", paramBoolean);
    localEditor.commit();
  }

  /**
   * Always stores exactly 9 bands, so paramArrayOfByte needs at least 9 entries. The EQ flag is
   * set when any band is nonzero, so an all-zero array marks the EQ as off.
   */
  public static void saveEqBands(SharedPreferences paramSharedPreferences, byte[] paramArrayOfByte)
  {
    boolean bool = false;
    SharedPreferences.Editor localEditor = paramSharedPreferences.edit();
    localEditor.putInt("effectsBandCount", 9);
    for (int i = 0; i < 9; i++)
    {
      localEditor.putInt("effectsBandValue_" + i, paramArrayOfByte[i]);
      if (paramArrayOfByte[i] != 0)
        bool = true;
    }
    localEditor.putBoolean("effectsEQFlag", bool);
    localEditor.commit();
  }

  public static boolean isStereoWideningOn(SharedPreferences paramSharedPreferences)
  {
    return paramSharedPreferences.getBoolean("effectsSWFlag", false);
  }

  /**
   * Each value is written and sent only when it differs from the stored one. Returns true if
   * either changed, which callers use as "something was turned off".
   */
  public static boolean setBassAndTreble(SharedPreferences paramSharedPreferences, CCommandFramework paramCCommandFramework, float paramFloat1, float paramFloat2)
  {
    boolean bool = false;
    float f1 = getBassValue(paramSharedPreferences);
    if (paramFloat1 != f1)
    {
      SharedPreferences.Editor localEditor1 = paramSharedPreferences.edit();
      localEditor1.putFloat("effectsBassValue", paramFloat1);
      localEditor1.commit();
      // Runs after commit, since applyBassValue reads the value back from prefs.
      applyBassValue(paramSharedPreferences, paramCCommandFramework);
      bool = true;
    }
    float f2 = getTrebleValue(paramSharedPreferences);
    if (paramFloat2 != f2)
    {
      SharedPreferences.Editor localEditor2 = paramSharedPreferences.edit();
      localEditor2.putFloat("effectsTrebleValue", paramFloat2);
      localEditor2.commit();
      applyTrebleValue(paramSharedPreferences, paramCCommandFramework);
      bool = true;
    }
    return bool;
  }

  /**
   * Returns false, and sends nothing, when the id already matches. Id 0 stores the name "OFF"
   * whatever paramString holds, matching the default in getReverbEnvironmentName.
   */
  public static boolean setReverbEnvironment(SharedPreferences paramSharedPreferences, CCommandFramework paramCCommandFramework, int paramInt, String paramString)
  {
    boolean bool = true;
    if (getReverbEnvironmentId(paramSharedPreferences) != paramInt)
    {
      SharedPreferences.Editor localEditor = paramSharedPreferences.edit();
      localEditor.putInt("effectsReverbEnvironmentId", paramInt);
      if (paramInt != 0)
        localEditor.putString("effectsReverbEnvironmentName", paramString);
      else
        localEditor.putString("effectsReverbEnvironmentName", "OFF");
      localEditor.commit();
      applyReverbEnvironment(paramSharedPreferences, paramCCommandFramework);
    }
    else
    {
      bool = false;
    }
    return bool;
  }

  public static void toggleStereoWidening(SharedPreferences paramSharedPreferences, CCommandFramework paramCCommandFramework)
  {
    // The flag is saved first because applyStereoWidening reads it back from prefs.
    saveStereoWideningFlag(paramSharedPreferences, !isStereoWideningOn(paramSharedPreferences));
    applyStereoWidening(paramSharedPreferences, paramCCommandFramework);
  }

  public static void applyBassValue(SharedPreferences paramSharedPreferences, CCommandFramework paramCCommandFramework)
  {
    paramCCommandFramework.Pellatia_Command_SetBassValue(getBassValue(paramSharedPreferences));
  }

  public static void applyTrebleValue(SharedPreferences paramSharedPreferences, CCommandFramework paramCCommandFramework)
  {
    paramCCommandFramework.Pellatia_Command_SetTrebleValue(getTrebleValue(paramSharedPreferences));
  }

  public static void applyReverbEnvironment(SharedPreferences paramSharedPreferences, CCommandFramework paramCCommandFramework)
  {
    paramCCommandFramework.Pellatia_Command_SetReverbEnvironment(getReverbEnvironmentId(paramSharedPreferences));
  }

  /**
   * Gapless forces crossfade to 0. A crossfade of 0 with gapless off still sends gapless 1, so the
   * engine never gets 0 for both.
   */
  public static void applyCrossFadeSettings(SharedPreferences paramSharedPreferences, CCommandFramework paramCCommandFramework)
  {
    PlaybackSettings localPlaybackSettings = new PlaybackSettings();
    // The duration is kept as a string pref, 3 seconds by default. A non-numeric value makes
    // parseInt throw NumberFormatException.
    localPlaybackSettings.CrossFadeSecond = Integer.parseInt(paramSharedPreferences.getString("prefKeyCrossfadingSecond", "3"));
    if (paramSharedPreferences.getBoolean("prefKeyGaplessPlayback", false))
    {
      localPlaybackSettings.CrossFadeSecond = 0;
      localPlaybackSettings.gaplessPlayback = 1;
    }
    else if (localPlaybackSettings.CrossFadeSecond != 0)
    {
      localPlaybackSettings.gaplessPlayback = 0;
    }
    else
    {
      localPlaybackSettings.gaplessPlayback = 1;
    }
    paramCCommandFramework.Pellatia_Command_CrossFadeInfo(localPlaybackSettings);
  }

  public static boolean isEqEnabled(SharedPreferences paramSharedPreferences)
  {
    return paramSharedPreferences.getBoolean("effectsEQFlag", false);
  }

  public static String getCurrentEqName(SharedPreferences paramSharedPreferences)
  {
    return paramSharedPreferences.getString("effectsCurrentEqName", defaultEqName);
  }

  public static float getBassValue(SharedPreferences paramSharedPreferences)
  {
    return paramSharedPreferences.getFloat("effectsBassValue", 0.0F);
  }

  public static float getTrebleValue(SharedPreferences paramSharedPreferences)
  {
    return paramSharedPreferences.getFloat("effectsTrebleValue", 0.0F);
  }

  public static String getReverbEnvironmentName(SharedPreferences paramSharedPreferences)
  {
    return paramSharedPreferences.getString("effectsReverbEnvironmentName", "OFF");
  }

  /**
   * Always returns 9 bytes. A stored band count above 9 would overrun the array, and one below 9
   * leaves the rest at 0.
   */
  public static byte[] loadEqBands(SharedPreferences paramSharedPreferences)
  {
    byte[] arrayOfByte = new byte[9];
    int i = paramSharedPreferences.getInt("effectsBandCount", 9);
    for (int j = 0; j < i; j++)
      arrayOfByte[j] = (byte)paramSharedPreferences.getInt("effectsBandValue_" + j, 0);
    return arrayOfByte;
  }

  private static int getReverbEnvironmentId(SharedPreferences paramSharedPreferences)
  {
    return paramSharedPreferences.getInt("effectsReverbEnvironmentId", 0);
  }

  /**
   * Band values are read as ints without the byte cast used in loadEqBands. The 1024-entry output
   * array is local and dropped after the call.
   */
  public static void applyEqGraphData(SharedPreferences paramSharedPreferences, CCommandFramework paramCCommandFramework)
  {
    int i = paramSharedPreferences.getInt("effectsBandCount", 9);
    int[] arrayOfInt1 = new int[9];
    int[] arrayOfInt2 = new int[1024];
    for (int j = 0; j < i; j++)
      arrayOfInt1[j] = paramSharedPreferences.getInt("effectsBandValue_" + j, 0);
    paramCCommandFramework.Pellatia_Command_ComputeGraphData(arrayOfInt1, arrayOfInt2, 4);
  }

  /**
   * Returns true only when the flag was on, and only then sends the new state to the engine.
   */
  private static boolean disableStereoWidening(SharedPreferences paramSharedPreferences, CCommandFramework paramCCommandFramework)
  {
    boolean bool = false;
    if (isStereoWideningOn(paramSharedPreferences))
    {
      saveStereoWideningFlag(paramSharedPreferences, false);
      applyStereoWidening(paramSharedPreferences, paramCCommandFramework);
      bool = true;
    }
    return bool;
  }

  private static boolean disableEq(SharedPreferences paramSharedPreferences)
  {
    boolean bool = false;
    if (isEqEnabled(paramSharedPreferences))
    {
      // Nine zero bands make saveEqBands clear the EQ flag as a side effect.
      saveEqBands(paramSharedPreferences, new byte[9]);
      saveEqName(paramSharedPreferences, defaultEqName);
      bool = true;
    }
    return bool;
  }
}
