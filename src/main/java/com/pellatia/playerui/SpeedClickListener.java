/*
 * A click opens OpenWith's speed menu; the clicked view itself is not used.
 */
package com.pellatia.playerui;

import android.view.View;

final class SpeedClickListener implements View.OnClickListener {
	
	private OpenWith activity;
	
	SpeedClickListener(OpenWith activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.showSpeedMenu();
	}
}
