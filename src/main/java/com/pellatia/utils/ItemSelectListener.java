/*
 * Receives the id of the row picked in an ItemPickerDialog.
 */
package com.pellatia.utils;

public interface ItemSelectListener
{
	void onItemSelected(int itemId);
}
