/*
 * Adapts AbsVerticalSeekBar's progress and stop-tracking hooks to a single replaceable
 * VerticalSeekListener and ignores the start of tracking. The shorter constructors chain to the
 * three-argument one, with the platform seek bar style as the default.
 */
package com.pellatia.utils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Vertical seek bar that forwards progress and stop-tracking events to an optional
 * VerticalSeekListener.
 */
public class VerticalSeekBar extends AbsVerticalSeekBar {

    public VerticalSeekBar(final Context context) {
        this(context, null);
    }

    public VerticalSeekBar(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public VerticalSeekBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    private VerticalSeekListener listener;

    @Override
    final void onStartTracking() {
    }

    @Override
    final void onProgressChanged(float scale, boolean fromUser) {
        // The base handling runs before the listener is told of the change.
        super.onProgressChanged(scale, fromUser);
        if (listener != null) {
            listener.onProgressChanged(this, getCurrentProgress(), fromUser);
        }
    }

    @Override
    final void onStopTracking() {
        if (listener != null) {
            listener.onStopTracking();
        }
    }

    /**
     * Only one listener is kept; passing null stops forwarding.
     */
    public void setOnSeekBarChangeListener(final VerticalSeekListener listener) {
        this.listener = listener;
    }

}
