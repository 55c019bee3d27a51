/*
 * Immutable menu entry holding display text, an optional icon and the id handed back when it is
 * chosen.
 */
package com.pellatia.utils;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class MenuItem2 {
    public final CharSequence text;
    public final Drawable icon;
    public final int id;

    /**
     * Loads the text from a string resource; the drawable id is ignored and the icon is always
     * null.
     */
    public MenuItem2(Resources res, int textResId, int drawbleId, int itemId) {
        this.text = res.getString(textResId);
        this.icon = null;
        id = itemId;
    }
    public MenuItem2(Resources res, CharSequence text, int drawbleId, int itemId) {
        this.text = text;
        
        // -1 means no icon.
        if (drawbleId != -1) {
            this.icon = res.getDrawable(drawbleId);
        } else {
            this.icon = null;
        }
        id = itemId;
    }

}
