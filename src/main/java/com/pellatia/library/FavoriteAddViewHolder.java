/*
 * Caches a checklist row's checkbox, icon and title so the adapter can reuse rows.
 */
package com.pellatia.library;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

final class FavoriteAddViewHolder
{
  CheckBox checkBox;
  ImageView image;
  TextView title;
}
