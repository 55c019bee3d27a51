package com.pellatia.attr;

public final class StyleAttrs
{
  /**
   * Filled once in the static block below with a single attribute id, so IconPreferenceScreen_icon
   * is index 0.
   */
  public static final int[] IconPreferenceScreen;
  public static final int IconPreferenceScreen_icon = 0;
  /**
   * Each index constant below selects one slot of this array; the order of the ids and the
   * constants must change together.
   */
  public static final int[] ProgressBar = { 16843039, 16843040, 16843062, 16843063, 16843064, 16843068, 16843071, 16843072 };
  public static final int ProgressBar_android_max = 2;
  public static final int ProgressBar_android_maxHeight = 1;
  public static final int ProgressBar_android_maxWidth = 0;
  public static final int ProgressBar_android_minHeight = 7;
  public static final int ProgressBar_android_minWidth = 6;
  public static final int ProgressBar_android_progress = 3;
  public static final int ProgressBar_android_progressDrawable = 5;
  public static final int ProgressBar_android_secondaryProgress = 4;
  public static final int[] SeekBar = { 16843074, 16843075 };
  public static final int SeekBar_android_thumb = 0;
  public static final int SeekBar_android_thumbOffset = 1;
  public static final int Theme_android_disabledAlpha = 0;
  /**
   * Theme_android_disabledAlpha is 0 because this array holds one id.
   */
  public static final int[] Theme = { 16842803 };

  static {
	  int[] iconAttrs = new int[1];
	  iconAttrs[0] = 2130771968;
	  IconPreferenceScreen = iconAttrs;
  }
}
