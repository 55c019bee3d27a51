/*
 * Closes the owning screen whenever the dialog it listens to is cancelled.
 */
package com.pellatia.playerui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

final class FinishOnCancelListener implements DialogInterface.OnCancelListener
{
    private final Context context;

    FinishOnCancelListener(Context context)
    {
        this.context = context;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        ((Activity) context).finish();    	
    }
}
