/*
 * Caches one track row's metadata, title and art views in the row's tag.
 */
package com.pellatia.library;

import android.widget.ImageView;
import android.widget.TextView;

final class TrackViewHolder
{

    TextView metadataView;
    TextView titleView;
    ImageView imageView;

    TrackViewHolder()
    {
    }
}
