/*
 * Draws a rotary knob whose values 0 to 100 are mapped onto angles: 300° is 0, the angle grows
 * through 360°/0°, and 240° is 100, which leaves 240–300° as a dead zone. Touch moves turn the
 * finger position into an angle with angleFor. onDraw then shows the frame bitmap, an indicator
 * line, tick marks at both ends and the value from getKnobValue. onMeasure has to run before the
 * first draw, because it creates the frame bitmap and the center that drawing and angleFor use.
 * DOWN swaps in the highlighted bitmap, and UP or CANCEL restores the normal one.
 */
package com.pellatia.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.pellatia.wp.R;

public class KnobView extends View
{

	private Paint		arcPaint			= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint		textPaint			= new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);

	private int			touchX, touchY;
	private float		knobValue, angle;
	private int			viewWidth, viewHeight, centerX, centerY;
	private Bitmap		knobBitmap, knobSelectedBitmap, frameBitmap;
	private float		textX, textY;
	// Set when a move reaches an end of the knob's range.
	private boolean		eatTouchEvents		= false;

	public KnobView(Context context)
	{
		super(context);
		loadResources();
	}

	public KnobView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		loadResources();
	}

	public KnobView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		loadResources();
	}

	/**
	 * Converts density-independent pixels to screen pixels; for example, 14 dp on a density-2
	 * display gives 28 px.
	 */
	private float dpToPx(int dps)
	{
		Resources r = getContext().getResources();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, r.getDisplayMetrics());
	}

	/**
	 * Returns the finger's angle around the center in the range 0–360°, with 0° to the left, 90°
	 * above and 180° to the right, the same directions onDraw uses.
	 */
	private float angleFor(int x, int y)
	{
		float bonus = 0;
		int quarter = -1;
		if (x == centerX && y == 0)
			return 90;
		else if (x == viewWidth && y == centerY)
			return 180;
		else if (x == 0 && y == centerY)
			return 0;
		else if (x == centerX && y == viewHeight)
			return 240;
		else if (x > centerX && y > centerY)
		{
			bonus = 270;
			quarter = 1;
		}
		else if (x > centerX && y <= centerY)
		{
			bonus = 0;
		}
		else if (x <= centerX && y <= centerY)
		{
			bonus = 0;
		}
		else
		{
			bonus = 270;
			quarter = 0;
		}

		// y grows downward, so centerY - y is positive above the center. For points below the
		// center atan2 is negative, and adding π/2 here plus a bonus of 270° adds a full turn. For
		// example, a point down and to the right at -135° becomes 225°.
		double radian = Math.atan2(centerY - y, centerX - x);
		if (radian < 0)
		{
			radian = radian + (Math.PI / 2);
		}

		double angle = (bonus + Math.toDegrees(radian));
		// We can't cross the 240-300 angles.
		// If we try, stick to extreme.
		if (angle > 240 && angle < 300)
		{
			// Below the center, the right side can only reach 180–270°, so it snaps to 240°; the
			// left side reaches 270–360°, so it snaps to 300°.
			if (quarter == 1)
				angle = 240;
			else if (quarter == 0)
				angle = 300;
		}

		return (float) angle;
	}

	private void loadResources()
	{
		// Angle: 300°-240°. Min: 0. Max: 100.
		angle = 300;
		// Paint for the arc around the knob.
		arcPaint.setColor(Color.rgb(28, 129, 160));
		arcPaint.setStrokeWidth(3);
		// Paint for text.
		textPaint.setColor(Color.rgb(100, 100, 100));

		textPaint.setTextSize(dpToPx(14));

		// Load knob bitmap.
		knobBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.effects_knob);
		// Setup selected knob bitmap.
		knobSelectedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.effects_knob_selected);
	}

	public final float getKnobValue()
	{
		// Maps the angle back to a value: 120° gives (120 + 60) / 3 = 60, and 330° gives (330 -
		// 300) / 3 = 10. An angle inside the dead zone is reset to 300° and a value of 0.
		if (angle <= 240)
			knobValue = (angle + 60) / 3;
		else if (angle >= 300)
			knobValue = (angle - 300) / 3;
		else
		{
			angle = 300;
			knobValue = 0;
		}

		return knobValue;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Background/frame.
		canvas.drawBitmap(frameBitmap, 0, 0, null);

		// Small knob.
		int radius = (centerY) - 5;
		// radius is based on centerY, so a tall view draws beyond its width.

		canvas.drawLine(centerX, centerY, centerX - (float) (radius * Math.cos(Math.toRadians(angle))),
		        (float) (centerY - radius * Math.sin(Math.toRadians(angle))), arcPaint);

		// Each end stop gets a 5 px tick, from radius - 5 to radius, at 240° and 300°.
		canvas.drawLine(centerX - (float) ((radius - 5) * Math.cos(Math.toRadians(240))),
		        (float) (centerY - (radius - 5) * Math.sin(Math.toRadians(240))), centerX - (float) (radius * Math.cos(Math.toRadians(240))),
		        (float) (centerY - radius * Math.sin(Math.toRadians(240))), arcPaint);

		canvas.drawLine(centerX - (float) ((radius - 5) * Math.cos(Math.toRadians(300))),
		        (float) (centerY - (radius - 5) * Math.sin(Math.toRadians(300))), centerX - (float) (radius * Math.cos(Math.toRadians(300))),
		        (float) (centerY - radius * Math.sin(Math.toRadians(300))), arcPaint);

		// Big text/knob's value.
		canvas.drawText("" + (int) getKnobValue(), textX, textY, textPaint);
	}

	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));

		frameBitmap = Bitmap.createScaledBitmap(knobBitmap, viewWidth, viewHeight, true);

		centerX = viewWidth / 2;
		centerY = viewHeight / 2;

		// textX centers a span 21 dp wide, and textY sits 10 dp above the bottom edge.
		textX = (viewWidth - this.dpToPx(21)) / 2;
		textY = viewHeight - this.dpToPx(10);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean handled=false;
		// Once a move hits an end stop, later events go through this branch until an UP or CANCEL
		// clears the flag.
		if (eatTouchEvents)		
		{
			// In this branch an ACTION_DOWN matches neither test, so it returns false without
			// highlighting the knob.
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				// Not highlighted anymore.
				frameBitmap = Bitmap.createScaledBitmap(knobBitmap, viewWidth, viewHeight, true);
				
				// The release point sets the final angle, so it can differ from the angle of the
				// last move.
				angle = (int) angleFor((int) event.getX(), (int) event.getY());
	
				invalidate();

				eatTouchEvents = false;
				handled=super.onTouchEvent(event);
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				touchX = (int) event.getX();
				touchY = (int) event.getY();
				angle = (int) angleFor(touchX, touchY);
				invalidate();

				// angle is cast to an int, so these exact comparisons match the values angleFor
				// snaps to; a move off both stops clears the flag again.
				if (angle==240 || angle==300)
				{
					eatTouchEvents = true;
				}
				else
				{
					eatTouchEvents = false;
				}
				handled=super.onTouchEvent(event);
			}
			
		}
		else
		{			
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// Highlight the knob.
				frameBitmap = Bitmap.createScaledBitmap(knobSelectedBitmap, viewWidth, viewHeight, true);
				
				invalidate();
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				touchX = (int) event.getX();
				touchY = (int) event.getY();
				angle = (int) angleFor(touchX, touchY);
				invalidate();

				if (angle==240 || angle==300)
				{
					eatTouchEvents = true;
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			{
				// Not highlighted anymore.
				frameBitmap = Bitmap.createScaledBitmap(knobBitmap, viewWidth, viewHeight, true);
				angle = (int) angleFor((int) event.getX(), (int) event.getY());
				invalidate();
			}
			else
			{
				// Other actions return false without calling the base class.
				return handled;
			}
			
			handled=super.onTouchEvent(event);
		}
		return handled;
	}

	/**
	 * Clamps the value to 0–100 and inverts getKnobValue. For example, 50 gives 50 * 3 - 60 = 90°,
	 * while 10 gives -30°, which wraps to 330° and maps back to 10.
	 */
	public void setKnobValue(float initKnobValue)
	{
		this.knobValue = initKnobValue;
		if (this.knobValue <= 0)
		{
			this.knobValue = 0;
			angle = 300;
		}
		else if (this.knobValue >= 100)
		{
			this.knobValue = 100;
			angle = 240;
		}
		else
		{
			angle = this.knobValue * 3 - 60;
			if (angle < 0)
				angle += 360;
		}
		invalidate();
	}
}
