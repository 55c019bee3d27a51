package com.pellatia.playerui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;


/**
 * Creates the service messenger on connect and registers this client; drops it on disconnect.
 */
final class PlayerServiceConnection implements ServiceConnection {
	private PlayerUI playerUi;
	
	PlayerServiceConnection(PlayerUI playerUi) {
		this.playerUi = playerUi;
	}
	
	public final void onServiceConnected(ComponentName className, IBinder service) {
		/* Service is now available, we can now communicate with it */
    	playerUi.serviceMessenger = new Messenger(service);

		try {
            // Message code 1 registers replyMessenger so the service can send replies back.
            Message msg = Message.obtain(null, 1);
            msg.replyTo = playerUi.replyMessenger;
            playerUi.serviceMessenger.send(msg);            
		}
		catch (RemoteException e) {
			/* Nothing going to do since service has already been terminated */
		}
	}
	
	public final void onServiceDisconnected(ComponentName className) {
    	// Nulled so exit paths skip sending to a dead service.
    	playerUi.serviceMessenger = null;
	}
}
