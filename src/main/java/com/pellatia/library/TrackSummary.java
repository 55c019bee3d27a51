package com.pellatia.library;

/**
 * Plain data holder for a track's text, index, enabled flag and total.
 */
public final class TrackSummary
{

    String text;
    int index;
    boolean enabled;
    int total;
}
