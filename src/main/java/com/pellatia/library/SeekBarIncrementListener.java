/*
 * Raises the vertical seek bar stored in the clicked view's tag by one. This code does no range
 * check, so the raw value goes to setProgress.
 */
package com.pellatia.library;

import android.view.View;

import com.pellatia.utils.VerticalSeekBar;

final class SeekBarIncrementListener implements View.OnClickListener {

    SeekBarIncrementListener() {
    }

    public final void onClick(View v) {
        VerticalSeekBar sb = (VerticalSeekBar) v.getTag();
        sb.setProgress(sb.getCurrentProgress() + 1);
    }
}
