/*
 * A RelativeLayout that paints a rounded, faintly tinted rectangle behind its children before
 * drawing them. The rectangle runs from the top-left corner of its str_title child to the panel's
 * own bottom-right corner, and setInnerPaint swaps the paint used to fill it.
 */
package com.pellatia.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pellatia.wp.R;

public class TransparentRelativePanel extends RelativeLayout
{
	private Paint innerPaint;

	public TransparentRelativePanel(Context context)
	{
		super(context);
		initPaint();
	}

	public TransparentRelativePanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaint();
	}

	private void initPaint()
	{
		innerPaint = new Paint();
		// An alpha of 10 out of 255 makes the gray fill almost transparent.
		innerPaint.setARGB(10, 75, 75, 75);
		innerPaint.setAntiAlias(true);
	}

	public void setBorderPaint(Paint borderPaint)
	{
	}

	public void setInnerPaint(Paint innerPaint)
	{
		this.innerPaint = innerPaint;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// The title is looked up on every draw, so the rectangle follows it if it moves.
		TextView titleView = (TextView) findViewById(R.id.str_title);
		RectF rect = new RectF();

		rect.set(titleView.getLeft(), titleView.getTop(), this.getMeasuredWidth(), this.getMeasuredHeight());

		canvas.drawRoundRect(rect, 5, 5, innerPaint);

		super.dispatchDraw(canvas);
	}
}
