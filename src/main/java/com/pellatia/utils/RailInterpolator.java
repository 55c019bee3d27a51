package com.pellatia.utils;

import android.view.animation.Interpolator;

/**
 * Overshoot curve for the quick action rail: it runs a little past the end and settles back.
 */
final class RailInterpolator implements Interpolator {

    @Override
    public final float getInterpolation(float t) {
        // Same curve as OvershootInterpolator with a tension of 2.
        t -= 1.0f;
        // Maps 0 to 0 and 1 to 1, and peaks at about 1.13 near t = 0.56.
        return t * t * (3.0f * t + 2.0f) + 1.0f;
    }
}
