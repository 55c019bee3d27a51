/*
 * Dismisses the helper's popup on a touch outside it and consumes that event; any other touch
 * returns false so the popup handles it as usual.
 */
package com.pellatia.utils;

import android.view.MotionEvent;
import android.view.View;

final class PopupTouchListener implements View.OnTouchListener {

    private PopupHelper owner;

    PopupTouchListener(PopupHelper popupHelper) {    
        owner = popupHelper;
    }
    
    @Override
    public final boolean onTouch(final View view, final MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_OUTSIDE) {
            owner.popup.dismiss();
            return true;
        }
        return false;
    }
    
}
