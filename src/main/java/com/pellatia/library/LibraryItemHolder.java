/*
 * Keeps a library row's text view and image, so a recycled row skips the view lookups.
 */
package com.pellatia.library;

import android.widget.ImageView;
import android.widget.TextView;

final class LibraryItemHolder
{
	TextView text;
	ImageView image;
}
