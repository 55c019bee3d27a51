/*
 * Plots 1024 integer magnitudes as a connected line over a white grid, with labels at the top, at
 * zero and at the bottom. startAnalysis hands raw byte data and a mode to a GraphDataTask. The
 * busy flag is checked and set under the view's own lock, so only one task is started at a time.
 * onDraw reads its values from the magnitudes array. onMeasure stores the size and half height
 * that onDraw needs, and touch events are never consumed.
 */
package com.pellatia.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class GraphView extends View
{
	/**
	 * These counters are static, so every GraphView shares them; startedCount goes up once for
	 * each task that startAnalysis starts.
	 */
	static int 				startedCount		= 0;
	static int 				termCount			= 0;
	
	private int 			viewWidth;
	private int 			viewHeight;
	private int 			halfHeight;
	private int				magnitudeMax;
	private int				magnitudeMin;

	int[] 					gridValues			= new int[9];
	private Paint 			gridPaint			= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint 			textPaint			= new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint 			linePaint			= new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Each entry is one horizontal step in onDraw; init zeroes it so a fresh view draws a flat
	 * line at mid-height.
	 */
	int[] 					magnitudes			= new int[1024];

	boolean 				busy				= false;

	public GraphView(Context context)
	{
		super(context);
		init();
	}

	public GraphView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public GraphView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		gridPaint.setColor(Color.WHITE);
		gridPaint.setStrokeWidth(2.0f);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(10.0f);
		textPaint.setTextAlign(Paint.Align.LEFT);
		linePaint.setColor(Color.rgb(28, 129, 160));
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeWidth(3.0f);
		this.setMagnitudesLimits(15, -15, 0);
		for (int i = 0; i < 1024; i++)
		{
			magnitudes[i] = 0;
		}
	}

	public final void startAnalysis(byte[] data, int graphMode)
	{
		synchronized (this)
		{
			// Only one analysis task runs at a time.
			if (!busy)
			{
				// busy is set here; GraphDataTask clears it when it finishes.
				busy = true;
				GraphDataTask gt = new GraphDataTask(this, data, graphMode);
				gt.execute();
				startedCount++;
				return;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawText(magnitudeMax + " dB", 0, 10, textPaint);

		canvas.drawText("0", 5, halfHeight - 1, textPaint);
		canvas.drawText(magnitudeMin + " dB", 0, viewHeight - 5, textPaint);
		canvas.drawLine(0, halfHeight, viewWidth, halfHeight, gridPaint);
		canvas.drawLine(0, 0, viewWidth, 0, gridPaint);
		canvas.drawLine(0, viewHeight, viewWidth, viewHeight, gridPaint);
		// Nine lines, at i = 0 to 8, split the width into eight equal columns, and the last one
		// lands on the right edge.
		float xIncrement = viewWidth / 8.0f;
		for (float i = 0; i < 9; i++)
		{
			canvas.drawLine(xIncrement * i, 0, xIncrement * i, viewHeight, gridPaint);
		}
		xIncrement = viewWidth / 1024.0f;
		float x0 = 0;
		// A value of 0 maps to mid-height, +240 to the top and -240 to the bottom. For example,
		// with a height of 300 a value of 80 gives (15 - 5) * 300 / 30 = 100 px, and anything
		// outside the range is clamped to the edges.
		float y0 = (15.0f - magnitudes[0] / 16.0f) * viewHeight / 30.0f;
		if (y0 < 0)
			y0 = 0;
		if (y0 > viewHeight)
			y0 = viewHeight;
		float x1 = 1;
		// The first segment runs flat from x 0 to 1 at the first value; each later segment joins
		// the previous point to the next one, stepping width/1024 px.
		for (int i = 0; i < 1024; i++)
		{
			float y1 = (15.0f - magnitudes[i] / 16.0f) * viewHeight / 30.0f;
			if (y1 < 0)
				y1 = 0;
			if (y1 > viewHeight)
				y1 = viewHeight;
			canvas.drawLine(x0, y0, x1, y1, linePaint);
			y0 = y1;
			x0 = x1;
			x1 += xIncrement;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		halfHeight = viewHeight / 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return false;
	}

	/**
	 * The limits only feed the two dB label strings in onDraw; the curve's scale there does not
	 * depend on them.
	 */
	public void setMagnitudesLimits(int maxDb, int minDb, int step)
	{
		magnitudeMax = maxDb;
		magnitudeMin = minDb;
	}
}
