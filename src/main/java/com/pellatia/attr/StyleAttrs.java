/*
 * Attribute tables for styled-attribute lookups: each int[] lists attribute resource ids in a
 * fixed order, and each int constant is the position of one attribute inside the array named by
 * its prefix. A caller passes an array to obtainStyledAttributes and then reads the resulting
 * TypedArray at the matching constants, so every constant must stay equal to its attribute's
 * position in its array.
 */
package com.pellatia.attr;

import com.pellatia.wp.R;

public final class StyleAttrs
{
  public static final int[] IconPreferenceScreen;
  public static final int IconPreferenceScreen_icon = 0;
  /**
   * The index constants below follow this order; for example, android.R.attr.progress sits fourth,
   * so ProgressBar_android_progress is 3.
   */
  public static final int[] ProgressBar = { android.R.attr.maxWidth, android.R.attr.maxHeight, android.R.attr.max, android.R.attr.progress, android.R.attr.secondaryProgress, android.R.attr.progressDrawable, android.R.attr.minWidth, android.R.attr.minHeight };
  public static final int ProgressBar_android_max = 2;
  public static final int ProgressBar_android_maxHeight = 1;
  public static final int ProgressBar_android_maxWidth = 0;
  public static final int ProgressBar_android_minHeight = 7;
  public static final int ProgressBar_android_minWidth = 6;
  public static final int ProgressBar_android_progress = 3;
  public static final int ProgressBar_android_progressDrawable = 5;
  public static final int ProgressBar_android_secondaryProgress = 4;
  public static final int[] SeekBar = { android.R.attr.thumb, android.R.attr.thumbOffset };
  public static final int SeekBar_android_thumb = 0;
  public static final int SeekBar_android_thumbOffset = 1;
  public static final int Theme_android_disabledAlpha = 0;
  /**
   * This table has one entry, so its only index, Theme_android_disabledAlpha, is 0.
   */
  public static final int[] Theme = { android.R.attr.disabledAlpha };

  static {
	  // IconPreferenceScreen is final but assigned here rather than inline; it holds the app's own
	  // icon attribute at position 0, which matches IconPreferenceScreen_icon.
	  int[] iconAttrs = new int[1];
	  iconAttrs[0] = R.attr.icon;
	  IconPreferenceScreen = iconAttrs;
  }
}
