/*
 * Handles a dialog button that ends playback: it asks the bound service to stop, unbinds from it,
 * records playback as off and closes the OpenWith screen.
 */
package com.pellatia.playerui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.RemoteException;


final class StopPlaybackOnClickListener implements DialogInterface.OnClickListener
{
    private OpenWith openWith;

    StopPlaybackOnClickListener(OpenWith browserActivity)
    {
        this.openWith = browserActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        Message msg = null;

        // Message code 2 is sent only while bound, and a RemoteException is swallowed so that
        // unbinding and the preference update still run.
        if (openWith.serviceBound)
        {
            if (openWith.serviceMessenger != null)
            {
                try
                {
	                msg = Message.obtain(null, 2);
	                msg.replyTo = openWith.replyMessenger;
	                openWith.serviceMessenger.send(msg);
            	}
                catch (RemoteException e)
                { }
            }
            
            openWith.unbindService(openWith.serviceConnection);
            openWith.serviceBound = false;
        }

        SharedPreferences.Editor editor = openWith.prefs.edit();
        editor.putBoolean("IsPlaybackOn", false);
        // commit writes synchronously, so the flag is stored before finish tears the activity
        // down.
        editor.commit();
        openWith.finish();
    }
}
