/*
 * Wraps a PopupWindow tied to an anchor view. The constructor creates the window with a touch
 * interceptor that closes it on outside touches. setContentView stores the view and applies it,
 * and show configures the window but requires setContentView to have been called first.
 */
package com.pellatia.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupHelper {
    protected final View anchor;
    public final PopupWindow popup;
    private View contentView;
    protected final WindowManager windowManager;

    public PopupHelper(View anchor) {
        this.anchor = anchor;
        this.popup = new PopupWindow(anchor.getContext());
        popup.setTouchInterceptor(new PopupTouchListener(this));
        windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    protected final void show() {
        if (contentView == null) {
            // Fails fast with IllegalStateException if setContentView has not been called.
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        // Gives the window a background drawable, which it needs for outside touches to reach the
        // touch interceptor.
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setTouchable(true);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setContentView(contentView);
    }

    public final void setContentView(View contentView) {
        this.contentView = contentView;
        popup.setContentView(contentView);
    }

}
