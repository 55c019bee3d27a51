package com.pellatia.playerui;

import android.view.View;

final class RefreshClickListener implements View.OnClickListener {
	
	private OpenWith activity;
	
	RefreshClickListener(OpenWith activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.showSpeedMenu();
	}
}
