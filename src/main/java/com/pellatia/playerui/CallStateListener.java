/*
 * Mirrors telephony call-state changes into a text label held on the player screen: idle, off hook
 * or ringing.
 */
package com.pellatia.playerui;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

final class CallStateListener extends PhoneStateListener {
	private PlayerUI playerUi;
	
	CallStateListener(PlayerUI playerUi) {
		this.playerUi = playerUi;
	}
	
	 public final void  onCallStateChanged(int state, String incomingNumber) {  
	     // Any state other than these three constants leaves the label unchanged.
	     switch (state) {
			 case TelephonyManager.CALL_STATE_IDLE:
			 {
				/* No activity */
			 	playerUi.phoneState = "Idle"; 				
			 } 
			 break;							 
			
			 case TelephonyManager.CALL_STATE_OFFHOOK:
			 {
				playerUi.phoneState = "Off Hook";
			 } 
			 break;
			 
			 case TelephonyManager.CALL_STATE_RINGING:
			 {
				playerUi.phoneState = "Ringing";
			 }
		 } 
	 }
}
