/*
 * Any button press sets PlayerUI.unusedIndex to 1; LoadTask then stops waiting, returns -1 and
 * finishes the activity.
 */
package com.pellatia.playerui;

import android.content.DialogInterface;

final class QuitClickListener implements DialogInterface.OnClickListener {
	private PlayerUI playerUi;
	
	QuitClickListener(PlayerUI playerUi) {
		this.playerUi = playerUi;
	}
	
	public final void onClick(DialogInterface dialog, int whichButton) {
		playerUi.unusedIndex = 1;
	}
}
