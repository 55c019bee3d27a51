/*
 * Records the telephony call state as a readable label in the activity's phoneState field.
 */
package com.pellatia.playerui;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

final class PhoneStateHandler extends PhoneStateListener {
	
	private OpenWith activity;
	
	PhoneStateHandler(OpenWith activity) {
		this.activity = activity;
	}
	

	@Override
	public final void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				activity.phoneState = "Idle";
				break;
			
			case TelephonyManager.CALL_STATE_OFFHOOK:
				activity.phoneState = "Off Hook";
				break;
				
			case TelephonyManager.CALL_STATE_RINGING:
				activity.phoneState = "Ringing";
				break;
				
			// Unrecognised states leave the previous label in place.
			default:
				break;
		}
	}
}
