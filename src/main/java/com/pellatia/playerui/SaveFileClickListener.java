/*
 * Each click starts a new SaveFileTask, since an AsyncTask instance can execute only once.
 */
package com.pellatia.playerui;

import android.view.View;

final class SaveFileClickListener implements View.OnClickListener {
	
	private OpenWith activity;
	
	SaveFileClickListener(OpenWith activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {
		new SaveFileTask(activity).execute(new Void[0]);
	}
}
