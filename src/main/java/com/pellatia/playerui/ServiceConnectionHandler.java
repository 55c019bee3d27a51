package com.pellatia.playerui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;


/**
 * serviceMessenger is set on connect and nulled on an unexpected disconnect, so senders check it
 * for null first.
 */
final class ServiceConnectionHandler implements ServiceConnection {
	
	private OpenWith activity;
	
	ServiceConnectionHandler(OpenWith activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
	   // Called when the connection with the service has been established;
	   // wrap the binder in a Messenger and register our reply messenger.
		activity.serviceMessenger = new Messenger(service);

		try {
			// replyTo travels with this message, so the service has a Messenger to answer through.
			Message msg = Message.obtain(null, 1);
			msg.replyTo = activity.replyMessenger;
			activity.serviceMessenger.send(msg);
			
		}
		catch (RemoteException e) {
			// In this case the service has crashed before we could even do anything with it
		}
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// This is called when the connection with the service has been unexpectedly disconnected
		activity.serviceMessenger = null;
		
	}

}
