/*
 * A preference that reads an icon from its layout attributes and shows it in the ImageView with id
 * icon inside layout preference_icon.
 */
package com.pellatia.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.pellatia.attr.StyleAttrs;
import com.pellatia.wp.R;

public class IconPreferenceScreen extends Preference {

	private Drawable icon;

	public IconPreferenceScreen(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IconPreferenceScreen(Context context, AttributeSet attrs, int defType) {
		super(context, attrs, defType);
		setLayoutResource(R.layout.preference_icon);
		TypedArray a = context
				.obtainStyledAttributes(attrs,
						StyleAttrs.IconPreferenceScreen, defType, 0);

		// The icon is the first entry of the StyleAttrs.IconPreferenceScreen set, and the
		// TypedArray is recycled once it has been read.
		icon = a.getDrawable(0);
		a.recycle();
	}

	@Override
	public Drawable getIcon() {
		return icon;
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		// If either is missing, the view keeps whatever the layout gives it.
		if ((imageView != null) && (icon != null)) {
			imageView.setImageDrawable(icon);
		}

	}

	@Override
	public void setIcon(Drawable icon) {

		// notifyChanged runs only on a real change: null replacing an icon, or a non-null icon
		// that is not equal to the current one.
		if ((icon == null && this.icon != null)
				|| (icon != null && !icon.equals(this.icon))) {

			this.icon = icon;
			notifyChanged();
		}
	}

}
