package com.pellatia.utils;

/**
 * Posts stored progress values to the bar; update lets one instance be reused.
 */
final class ProgressBarUpdater implements Runnable {

    private boolean animated;
    private VerticalProgressBar target;
    private int maxValue;
    private int progress;

    ProgressBarUpdater(VerticalProgressBar verticalprogressbar, int i, int j, boolean flag) {
        target = verticalprogressbar;
        progress = i;
        maxValue = j;
        animated = flag;
    }

    public final void update(int i, int j, boolean flag) {
        progress = i;
        maxValue = j;
        animated = flag;
    }

    @Override
    public final void run() {
        target.refreshProgress(progress, maxValue, animated);
        // The bar keeps this instance after running, so it can reuse it.
        target.refreshRunnable = this;
    }
}
