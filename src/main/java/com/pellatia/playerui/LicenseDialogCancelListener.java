/*
 * Cancelling the dialog sets PlayerUI.unusedIndex to 1, which ends LoadTask's wait with result -1
 * and so finishes the activity.
 */
package com.pellatia.playerui;

import android.content.DialogInterface;

final class LicenseDialogCancelListener implements DialogInterface.OnCancelListener {
	private PlayerUI playerUi;
	
	LicenseDialogCancelListener(PlayerUI playerUi) {
		this.playerUi = playerUi;
	}
	
	public final void onCancel(DialogInterface dialog) {
		playerUi.unusedIndex = 1;
	}
}
