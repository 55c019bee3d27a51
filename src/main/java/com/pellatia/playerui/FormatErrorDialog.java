/*
 * Shows a non-cancelable "File Format Not Supported" alert on the task's activity. Its single Ok
 * button finishes that activity through FormatErrorOkListener.
 */
package com.pellatia.playerui;

import android.app.AlertDialog;

final class FormatErrorDialog implements Runnable {
	ServiceStartTask task;
	
	FormatErrorDialog(ServiceStartTask t) {
		task = t;
	}

	@Override
	public final void run() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(task.activity);
		builder.setTitle("File Error");
		builder.setMessage("File Format Not Supported").setCancelable(false)
				.setPositiveButton("Ok",
						new FormatErrorOkListener(this));
		final AlertDialog alert = builder.create();
		alert.show();
	}
}
