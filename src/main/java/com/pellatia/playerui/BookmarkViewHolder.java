/*
 * Caches a bookmark row's check box, title and image, stored as the row view's tag for reuse.
 */
package com.pellatia.playerui;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

final class BookmarkViewHolder
{
  CheckBox checkBox;
  TextView titleView;
  ImageView imageView;
}
