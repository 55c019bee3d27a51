/*
 * Keeps a favorites row's text view and image, so a recycled row skips the view lookups.
 */
package com.pellatia.library;

import android.widget.ImageView;
import android.widget.TextView;

final class FavoriteItemHolder
{
	TextView text;
	ImageView image;
}
