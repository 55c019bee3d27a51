/*
 * Ok handler for the format error alert: it reaches the activity through the dialog's task and
 * finishes it.
 */
package com.pellatia.playerui;

import android.content.DialogInterface;

final class FormatErrorOkListener implements DialogInterface.OnClickListener {
	private FormatErrorDialog dialog;
	
	FormatErrorOkListener(FormatErrorDialog d) {
		dialog = d;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.dialog.task.activity.finish();
		return;
	}
}
