/*
 * Holds a row's title text view and image view.
 */
package com.pellatia.library;

import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolder
{

    TextView titleView;
    ImageView imageView;

    ViewHolder()
    {
    }
}
