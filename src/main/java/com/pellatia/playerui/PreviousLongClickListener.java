package com.pellatia.playerui;

import android.view.View;


/**
 * Raises the rewind speed; speed 1 is sent as is, faster speeds are negated to seek backward.
 */
final class PreviousLongClickListener implements View.OnLongClickListener {
	private PlayerUI playerUi;
	
	PreviousLongClickListener(PlayerUI playerUi) {
		this.playerUi = playerUi;
	}
	
	/**
	 * Returns true on every path, so the long press is consumed and no click follows.
	 */
	public final boolean onLongClick(View v) {
		if (playerUi.trackInfo.m_iIsPlayed == -1) {
			/* Illegal state to perform seek */
		} else {	
			playerUi.changeSeekSpeed(-1);
			
			/* Keep the speed if it is normal, otherwise seek with the negated speed */ 
			if (playerUi.seekSpeed == 1) {
				playerUi.player.Pellatia_Command_Seek(playerUi.seekSpeed);
			} else {
				playerUi.player.Pellatia_Command_Seek(-playerUi.seekSpeed);
			}				
		}
		
		return true;
	}
}
