/*
 * Backs the picker dialog's list with MenuItem2 entries kept in insertion order. getItemId returns
 * each entry's own id rather than its position, and getView turns an entry into a white TextView
 * with its icon at the left, reusing a recycled view when the list passes one. Resources come from
 * the owning ItemPickerDialog's activity, while new text views are built with the given context.
 */
package com.pellatia.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pellatia.wp.R;

import java.util.ArrayList;

public final class MenuAdapter extends BaseAdapter
{
	private ItemPickerDialog owner = null;

	/**
	 * Converts density-independent pixels to pixels for the current display, e.g. 10 dp on a
	 * density-2.0 screen gives 20.0.
	 */
	private static float dpToPx(Resources res, int dp)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}

	private ArrayList items = new ArrayList();
	private Context context = null;

	public MenuAdapter(ItemPickerDialog owner, Context context)
	{
		super();
		this.owner = owner;
		this.context = context;
	}

	final public void addItem(MenuItem2 it)
	{
		items.add(it);
	}

	final public int getCount() {
		return items.size();
	}

	/**
	 * Position must lie in 0..getCount()-1, or ArrayList throws IndexOutOfBoundsException.
	 */
	final public Object getItem(int position) {
		return items.get(position);
	}

	final public long getItemId(int position) {
		MenuItem2 mi = (MenuItem2) getItem(position);
		return mi.id;
	}
	
	final public View getView(int position, View convertView, ViewGroup parent)
	{
        MenuItem2 mi = (MenuItem2) getItem(position);
        TextView text;
        Resources res = owner.activity.getResources();
        
        // Layout, padding, gravity and text appearance are set only on a new view; a recycled view
        // already carries them.
        if (convertView == null) {
        	text = new TextView(context);
            text.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            text.setPadding((int) dpToPx(res, 5), 0, (int) dpToPx(res, 5), 0);
            text.setGravity(Gravity.CENTER_VERTICAL);

            Resources.Theme theme = context.getTheme();
            TypedValue typedValue = new TypedValue();
            if (theme.resolveAttribute(android.R.attr.textAppearanceMedium, typedValue, true)) {
                text.setTextAppearance(context, typedValue.resourceId);
            }

            text.setMinHeight(32);
            text.setCompoundDrawablePadding((int) dpToPx(res, 10));

        } else {
            text = (TextView) convertView;
        }
        
        // Per-row content is set on every call, since a recycled view still shows its previous
        // row.
        text.setTag(mi);
        text.setText(mi.text);
        text.setBackgroundResource(R.drawable.menu_item_bg);
        text.setTextColor(Color.WHITE);
        // A null icon clears any drawable left over from a recycled row.
        text.setCompoundDrawablesWithIntrinsicBounds(mi.icon, null, null, null);
        
        return text;
	}
}
