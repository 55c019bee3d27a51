/*
 * Row data for group headers and children: the shown title, a track id and a library index.
 */
package com.pellatia.library;

public final class ArtistItem
{
    String title;
    int trackId;
    int index;
}
