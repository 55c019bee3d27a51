/*
 * Rebuilds ParcelableState objects from a Parcel and creates typed arrays of them, as the
 * Parcelable.Creator contract requires.
 */
package com.pellatia.utils;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelableStateCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel in) {
      return new ParcelableState(in, (byte) 0);
   }

   @Override
   public final Object[] newArray(int size) {
      return new ParcelableState[size];
   }
}
