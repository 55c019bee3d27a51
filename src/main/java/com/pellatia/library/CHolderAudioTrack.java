/*
 * Mutable holder for one AudioTrack reference, null until assigned.
 */
package com.pellatia.library;

import android.media.AudioTrack;

public class CHolderAudioTrack
{
  public AudioTrack m_atMain = null;
}
