/*
 * Builds an alert dialog whose rows come from a MenuAdapter and whose title is a custom text view
 * with an icon at its left. Callers fill the adapter through addItemRes or addItemText and
 * register an ItemSelectListener. When a row is tapped, ItemClickListener reads adapter and
 * itemListener from this object, so the listener in force at tap time is the one called. Cancel
 * and dismiss both end by dismissing the dialog.
 */
package com.pellatia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public final class ItemPickerDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    MenuAdapter adapter = null;
    Activity activity = null;
    private int dialogStyle = 0;
    ItemSelectListener itemListener = null;
    
    public ItemPickerDialog(Activity activity, int style) {
    	this.activity = activity;
    	dialogStyle = style;
    	// -999999 stands for an unset style
    	if (dialogStyle == -999999) {
    		dialogStyle = 0;
    	}
        // The adapter keeps a reference back to this helper so it can reach the activity's
        // resources when drawing rows.
        adapter = new MenuAdapter(this, this.activity);
    }

	final public Dialog buildDialog(String title, int resId)
	{
		// Custom title view
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        TextView textView = new TextView(activity);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        textView.setText(title);
        textView.setGravity(Gravity.CENTER_VERTICAL);

        Resources.Theme theme = activity.getTheme();
        TypedValue typedValue = new TypedValue();
        // The theme's medium text appearance is applied only when the attribute resolves;
        // otherwise the default TextView style stays.
        if (theme.resolveAttribute(android.R.attr.textAppearanceMedium, typedValue, true)) {
            textView.setTextAppearance(activity, typedValue.resourceId);
        }

        textView.setMinHeight(32);
        textView.setCompoundDrawablePadding(10);
        textView.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(resId), null, null, null);
        // Set after setTextAppearance, which can also set a text color, so white is what shows.
        textView.setTextColor(Color.WHITE);
        
		builder.setCustomTitle(textView);
		// Each row tap goes through ItemClickListener, which looks up the MenuItem2 at the tapped
		// position.
		builder.setAdapter(adapter, new ItemClickListener(this));
		builder.setInverseBackgroundForced(true);
		
		AlertDialog alertDialog = builder.create();
		alertDialog.setOnCancelListener(this);
		alertDialog.setOnDismissListener(this);
		
		return alertDialog;
	}
	
	final public void addItemRes(Resources resources, int resId, int itemId)
	{
		// Passes -1 as the icon id; this MenuItem2 constructor loads no icon in any case.
		MenuItem2 mi = new MenuItem2(resources, resId, -1, itemId);
		adapter.addItem(mi);
	}

	final public void addItemText(Resources resources, CharSequence text, int iconId, int itemId)
	{
		MenuItem2 mi = new MenuItem2(resources, text, iconId, itemId);
		adapter.addItem(mi);
	}
	
	final public void setItemListener(ItemSelectListener itemListener)
	{
		this.itemListener = itemListener;
	}
	
    final public void onCancel(DialogInterface dialog) {
    	dialog.dismiss();
    }
    
    final public void onDismiss(DialogInterface dialog) {
    	dialog.dismiss();
    }

}
