/*
 * Keeps a folder row's text view and image, so a recycled row skips the view lookups.
 */
package com.pellatia.library;

import android.widget.ImageView;
import android.widget.TextView;

final class FolderItemHolder
{
	TextView text;
	ImageView image;
}
