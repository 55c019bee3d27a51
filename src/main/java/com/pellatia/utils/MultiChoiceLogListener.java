package com.pellatia.utils;

import android.content.DialogInterface;

/** Listener for a log multiple choice event*/
final class MultiChoiceLogListener implements DialogInterface.OnMultiChoiceClickListener {

	/** Invoked when a log multiple choice is encountered */	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton, boolean isChecked) 
	{
		// The dialog keeps the checked array up to date itself.
	}
}
