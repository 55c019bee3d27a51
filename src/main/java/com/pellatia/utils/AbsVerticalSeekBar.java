/*
 * Draws a white round thumb over VerticalProgressBar's track and turns vertical touches into
 * progress. A touch down marks the bar pressed and stops scrolling parents from taking the drag.
 * Each move sets progress from the touch y, and up or cancel clears the pressed state. Both
 * drawing and touch use getTrackY, so the thumb and touches share the same track ends.
 */
package com.pellatia.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

/**
 * Vertical progress bar with a round thumb that is dragged along the vertical axis. Subclasses
 * get the start and end of a drag and every progress change.
 */
public abstract class AbsVerticalSeekBar extends VerticalProgressBar {

    private int thumbRadius;
    private Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AbsVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Radius of 12 dp rounded to pixels, e.g. 36 px at density 3.0; the track ends are inset
        // by the same amount.
        thumbRadius = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
        trackInset = thumbRadius;
        thumbPaint.setColor(Color.WHITE);
        setFocusable(true);
    }

    void onStartTracking() {
    }

    void onStopTracking() {
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2.0f;
        thumbPaint.setAlpha(isPressed() ? 160 : 255);
        // Centred horizontally within the padding and placed vertically at the current scale; a
        // pressed thumb is drawn with alpha 160.
        canvas.drawCircle(x, getTrackY(getScale()), thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                onStartTracking();
                trackTouchEvent(event);
                // Keeps a scrolling parent from taking over the drag.
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouchEvent(event);
                break;
            case MotionEvent.ACTION_UP:
                trackTouchEvent(event);
                onStopTracking();
                setPressed(false);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends tracking without moving progress, unlike up, which takes the last
                // position first.
                onStopTracking();
                setPressed(false);
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Maps the touch y onto the track: the bottom end is 0, the top end is max.
     */
    private void trackTouchEvent(MotionEvent event) {
        float bottom = getTrackY(0f);
        float top = getTrackY(1f);
        float scale;
        // A track whose bottom is not below its top gives 0, so there is no division by zero.
        if (bottom <= top) {
            scale = 0f;
        } else {
            scale = (bottom - event.getY()) / (bottom - top);
        }
        // Touches above the top or below the bottom clamp to max or 0.
        if (scale < 0f) {
            scale = 0f;
        } else if (scale > 1f) {
            scale = 1f;
        }
        // Example: bottom 500, top 100, touch at y 200 gives scale 0.75; with max 100, progress
        // becomes 75.
        setProgress((int) (scale * getMax() + 0.5f), true);
    }
}
