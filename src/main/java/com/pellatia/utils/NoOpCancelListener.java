/*
 * Dialog cancel listener whose onCancel does nothing.
 */
package com.pellatia.utils;

import android.content.DialogInterface;

final class NoOpCancelListener implements DialogInterface.OnCancelListener {
   @Override
   public final void onCancel(DialogInterface dialog) {
   }
}
