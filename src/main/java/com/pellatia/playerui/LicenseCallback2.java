/*
 * Receives the license check outcome for a PlayerUI. Allow sets its unusedIndex to 2, while an
 * application error or a refusal posts a status text and shows dialog 0. Every reply is ignored
 * once the activity is finishing.
 */
package com.pellatia.playerui;

import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.LicenseCheckerCallback.ApplicationErrorCode;

/**
 * License result handler. unusedIndex 2 means allowed; the polling loop in LoadTask waits
 * for any non-zero value.
 */
final class LicenseCallback2 implements LicenseCheckerCallback {
	private PlayerUI playerUI;

	private LicenseCallback2(PlayerUI playerui) {
		playerUI = playerui;
	}

	/**
	 * The byte argument is ignored; it only gives the package a way to reach the private
	 * constructor.
	 */
	LicenseCallback2(PlayerUI playerui, byte byte0) {
		this(playerui);
	}

	@Override
	public final void allow() {
		if (!playerUI.isFinishing())
			playerUI.unusedIndex = 2;
	}

	@Override
	public final void applicationError(ApplicationErrorCode errorCode) {
		if (!playerUI.isFinishing()) {
			// The status shows the error code's string form after "Error#".
			String errorText = "Error#" + errorCode;
			PlayerUI.postStatusText(playerUI, errorText);
			playerUI.showDialog(0);
		}
	}

	@Override
	public final void dontAllow() {
		if (!playerUI.isFinishing()) {
			PlayerUI.postStatusText(playerUI, "Not Allowed");
			playerUI.showDialog(0);
		}
	}
}
