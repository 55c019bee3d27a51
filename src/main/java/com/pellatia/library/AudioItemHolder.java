/*
 * Groups a metadata text view, a title text view and an icon image for one row view.
 */
package com.pellatia.library;

import android.widget.ImageView;
import android.widget.TextView;

final class AudioItemHolder
{
	TextView metadataText;
	TextView titleText;
	ImageView iconImage;
}
