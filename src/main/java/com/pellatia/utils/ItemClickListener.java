/*
 * Maps a tap on a picker row to that row's MenuItem2 id and passes it to the dialog helper's item
 * listener, doing nothing when none is set.
 */
package com.pellatia.utils;

import android.content.DialogInterface;

final class ItemClickListener implements DialogInterface.OnClickListener
{
	private ItemPickerDialog dialogHelper = null;
	
	ItemClickListener(ItemPickerDialog dialogHelper) {
		this.dialogHelper = dialogHelper;
	}
	
	@Override
	final public void onClick(DialogInterface dialog, int which)
	{
		MenuItem2 menuItem = (MenuItem2) dialogHelper.adapter.getItem(which);
		if (dialogHelper.itemListener != null) {
			dialogHelper.itemListener.onItemSelected(menuItem.id);
		}
	}
	
}
