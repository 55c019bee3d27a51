/*
 * Returns the music-stream volume in decibels relative to its maximum, as 20·log10(level) −
 * 20·log10(max). For example, level 7 of 15 gives about −6.6 dB, the maximum gives 0 dB, and level
 * 0 gives negative infinity.
 */
package com.pellatia.utils;

import android.content.Context;
import android.media.AudioManager;

public final class VolumeDbUtil {
   private static float baseDb = 0.0F;
   private static AudioManager audioManager = null;

   private static float toDecibels(float amp) {
      return (float) (20.0 * Math.log10(amp));
   }

   public static float getVolumeDb(Context context) {
      float volumeDb = 0.0F;
      // The AudioManager and the maximum's decibel value are taken once, from the first context
      // passed in, and reused afterwards.
      if (audioManager == null) {
         audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
         baseDb = toDecibels(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
      }

      int volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
      volumeDb = toDecibels(volumeLevel);
      volumeDb -= baseDb;
      return volumeDb;
   }
}
