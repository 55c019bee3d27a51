/*
 * A Runnable that pushes a stored progress, maximum and animation flag to a VerticalProgressBar
 * when run. update changes those values for the next run without running anything.
 */
package com.pellatia.utils;

final class ProgressBarUpdater implements Runnable {

    private boolean animated;
    private VerticalProgressBar target;
    private int maxValue;
    private int progress;

    ProgressBarUpdater(VerticalProgressBar bar, int progress, int maxValue, boolean animated) {
        target = bar;
        this.progress = progress;
        this.maxValue = maxValue;
        this.animated = animated;
    }

    public final void update(int progress, int maxValue, boolean animated) {
        this.progress = progress;
        this.maxValue = maxValue;
        this.animated = animated;
    }

    @Override
    public final void run() {
        target.refreshProgress(progress, maxValue, animated);
        // After refreshing, it stores itself in the bar's refreshRunnable field.
        target.refreshRunnable = this;
    }
}
