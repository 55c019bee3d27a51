/*
 * Caches one track row's two text views, its image and its track id.
 */
package com.pellatia.library;

import android.widget.ImageView;
import android.widget.TextView;

final class TrackItemHolder
{
	TextView metadataText;
	TextView titleText;
	int trackId;
	ImageView image;
}
