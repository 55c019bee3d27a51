/*
 * Carries a progress bar's progress value through saved instance state: it is written after the
 * parent view state and read back in that same order.
 */
package com.pellatia.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * Saved state of VerticalProgressBar: the progress value.
 */
final class ParcelableState extends View.BaseSavedState {

    int progress;

    public static final Parcelable.Creator CREATOR = new ParcelableStateCreator();

    ParcelableState(Parcelable superState) {
        super(superState);
    }

    ParcelableState(Parcel in, byte unused) {
        super(in);
        // This must read in the order that writeToParcel writes.
        progress = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(progress);
    }
}
