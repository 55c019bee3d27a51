package com.pellatia.library;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds the views of one audio list row so they are looked up only once.
 */
final class AudioItemHolder
{
	TextView titleText;
	TextView detailText;
	ImageView iconImage;
}
