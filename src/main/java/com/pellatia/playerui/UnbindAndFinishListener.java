/*
 * Handles a dialog button by clearing the headset warning flag, sending message code 2 to the
 * bound service, unbinding and finishing the activity.
 */
package com.pellatia.playerui;

import android.content.DialogInterface;
import android.os.Message;
import android.os.RemoteException;


final class UnbindAndFinishListener implements DialogInterface.OnClickListener {
	
	private OpenWith activity;
	
	UnbindAndFinishListener(OpenWith activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
        OpenWith.headsetWarningShown = false;
		
		// Unbinding only when bound, and clearing the flag afterwards, keeps unbindService from
		// being called twice, which would throw IllegalArgumentException.
		if (activity.serviceBound) {
			if (activity.serviceMessenger != null) {
				try {
					Message msg = Message.obtain(null, 2);				
					msg.replyTo = activity.replyMessenger;
					activity.serviceMessenger.send(msg);
					
				} catch (RemoteException e) {}
			}
			
			activity.unbindService(activity.serviceConnection);
			activity.serviceBound = false;
		}
		activity.finish();
	}
}
