package com.pellatia.library;

/**
 * Plain data holder for a library tab's text, icon id, enabled flag and playlist id.
 */
public final class TrackSummary
{

    String text;
    int iconId;
    boolean enabled;
    int playlistId;
}
