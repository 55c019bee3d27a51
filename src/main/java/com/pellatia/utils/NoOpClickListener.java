/*
 * Dialog click listener whose onClick ignores the dialog and the button.
 */
package com.pellatia.utils;

import android.content.DialogInterface;

public final class NoOpClickListener implements DialogInterface.OnClickListener {
   @Override
   public final void onClick(DialogInterface dialog, int which) {
     // NoOp.
   }
}
