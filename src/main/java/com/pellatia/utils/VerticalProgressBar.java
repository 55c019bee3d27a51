package com.pellatia.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress bar that fills from the bottom up. Progress runs from 0 to max; a change made off the
 * UI thread is posted through a ProgressBarUpdater.
 */
public class VerticalProgressBar extends View {

    private int max = 100;
    private int progress = 0;
    private long uiThreadId;
    /**
     * refreshProgress takes this and clears it before reusing it. When it is null, a new updater
     * is built.
     */
    ProgressBarUpdater refreshRunnable;

    // Space kept free at both ends of the track, and the thickness of the track line.
    int trackInset = 0;
    int trackWidth;
    private Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VerticalProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // refreshProgress treats the constructing thread as the UI thread, so the view must be
        // built on the main thread.
        uiThreadId = Thread.currentThread().getId();
        // 4 dp rounded to whole pixels: at density 2.75 this is (int) 11.5 = 11.
        trackWidth = (int) (4 * getResources().getDisplayMetrics().density + 0.5f);
        trackPaint.setColor(Color.DKGRAY);
        trackPaint.setStrokeWidth(trackWidth);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.rgb(28, 129, 160));
        progressPaint.setStrokeWidth(trackWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public synchronized int getCurrentProgress() {
        return progress;
    }

    public synchronized int getMax() {
        return max;
    }

    public synchronized void setMax(int max) {
        if (max < 0) {
            max = 0;
        }
        if (max != this.max) {
            this.max = max;
            // A lower max pulls progress down with it. For example, progress 80 with setMax(50)
            // becomes 50.
            if (progress > max) {
                progress = max;
            }
            // The refresh runs even when progress did not change, because progress / max did.
            refreshProgress(progress, max, false);
        }
    }

    public synchronized void setProgress(int progress) {
        setProgress(progress, false);
    }

    synchronized void setProgress(int progress, boolean fromUser) {
        // Progress is clamped to 0..max. A value equal to the current one triggers no refresh.
        if (progress < 0) {
            progress = 0;
        }
        if (progress > max) {
            progress = max;
        }
        if (progress != this.progress) {
            this.progress = progress;
            refreshProgress(progress, max, fromUser);
        }
    }

    /**
     * On the UI thread the bar is redrawn at once; from any other thread the refresh is posted,
     * reusing the last updater when there is one.
     */
    synchronized void refreshProgress(int progress, int max, boolean fromUser) {
        if (uiThreadId == Thread.currentThread().getId()) {
            // A max of 0 gives scale 0 instead of a float division by zero.
            onProgressChanged(max > 0 ? (float) progress / max : 0f, fromUser);
            invalidate();
        } else {
            ProgressBarUpdater updater;
            if (refreshRunnable != null) {
                updater = refreshRunnable;
                refreshRunnable = null;
                updater.update(progress, max, fromUser);
            } else {
                updater = new ProgressBarUpdater(this, progress, max, fromUser);
            }
            // The arguments are handed to the updater here, so the posted refresh uses these
            // values rather than later ones.
            post(updater);
        }
    }

    /**
     * Called on the UI thread after each progress change, with progress / max as scale.
     */
    void onProgressChanged(float scale, boolean fromUser) {
    }

    /**
     * The y position of the given scale: 0 is the bottom of the track, 1 the top.
     */
    final float getTrackY(float scale) {
        int bottom = getHeight() - getPaddingBottom() - trackInset;
        int top = getPaddingTop() + trackInset;
        // With height 200, vertical padding 10 and inset 5: bottom 185, top 15, and scale 0.5
        // gives y 100.
        return bottom - scale * (bottom - top);
    }

    final float getScale() {
        return max > 0 ? (float) progress / max : 0f;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Wide enough for the stroke and for both insets, plus horizontal padding. Height follows
        // the layout.
        int width = Math.max(trackWidth, 2 * trackInset) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2.0f;
        canvas.drawLine(x, getTrackY(0f), x, getTrackY(1f), trackPaint);
        // Drawn after the track so the filled part covers it from the bottom up.
        canvas.drawLine(x, getTrackY(0f), x, getTrackY(getScale()), progressPaint);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        ParcelableState state = new ParcelableState(super.onSaveInstanceState());
        // Only progress is saved. max comes back from whoever builds the view.
        state.progress = progress;
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        ParcelableState savedState = (ParcelableState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        // Goes through setProgress, so a restored value above the current max is clamped.
        setProgress(savedState.progress);
    }
}
