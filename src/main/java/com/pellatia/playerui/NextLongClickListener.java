/*
 * A long press raises the seek speed with changeSeekSpeed(1) and seeks forward at that speed
 * unless m_iIsPlayed is -1; returning true consumes the press.
 */
package com.pellatia.playerui;

import android.view.View;


final class NextLongClickListener implements View.OnLongClickListener {	
	private PlayerUI playerUi;
	
	NextLongClickListener(PlayerUI playerUi) {
		this.playerUi = playerUi;
	}
	
	public final boolean onLongClick(View v) {
		if (playerUi.trackInfo.m_iIsPlayed == -1) {
			/* Illegal state to perform seek */
		} else {	
			playerUi.changeSeekSpeed(1);
			playerUi.player.Pellatia_Command_Seek(playerUi.seekSpeed);					
		}
		
		return true;
	}
}
