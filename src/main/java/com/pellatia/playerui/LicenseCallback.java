/*
 * Receives the license check result and reports it only through the activity's volumeLevel field:
 * 2 means allowed, and 1 means refused or failed. ServiceStartTask polls that field while it is
 * still 0. Refusals and errors also post a short text to the UI.
 */
package com.pellatia.playerui;

final class LicenseCallback implements com.android.vending.licensing.LicenseCheckerCallback {
	private OpenWith activity;
	
	private LicenseCallback(OpenWith a) {
		activity = a;
	}
	
	LicenseCallback(OpenWith a, byte i) {
		this(a);
	}
	
	@Override
	public final void allow() {
		// A result that arrives once the activity is finishing is dropped, so volumeLevel keeps
		// its old value.
		if (activity.isFinishing()) {
			return;
		}
		activity.volumeLevel = 2;
		return;
	}

	@Override
	public final void applicationError(com.android.vending.licensing.LicenseCheckerCallback.ApplicationErrorCode errorCode) {
		if (activity.isFinishing()) {
			return;
		}
		String alertString = "Error#" + errorCode;
		OpenWith.postToUi(activity, alertString);
		activity.volumeLevel = 1;
		return;
	}

	@Override
	public final void dontAllow() {
		if (activity.isFinishing()) {
			return;
		}
		String alertString = "Not Allowed";
		OpenWith.postToUi(activity, alertString);
		activity.volumeLevel = 1;
		return;
	}
}
