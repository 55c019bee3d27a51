/*
 * Finishes the screen that owns a dialog when that dialog is cancelled, for example by the back
 * key.
 */
package com.pellatia.playerui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

final class FinishOnBackCancelListener implements DialogInterface.OnCancelListener
{
    private final Context context;

    FinishOnBackCancelListener(Context context)
    {
        this.context = context;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        ((Activity) context).finish();    	
    }
}
