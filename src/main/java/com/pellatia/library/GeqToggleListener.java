/*
 * Opens the equalizer screen's save dialog, passing false, each time the attached view is clicked.
 */
package com.pellatia.library;

import android.view.View;

final class GeqToggleListener implements View.OnClickListener {

    private EffectGeqUI ui;

    GeqToggleListener(EffectGeqUI effectGeqUI) {
        this.ui = effectGeqUI;
    }

    public final void onClick(View v) {
        this.ui.showSaveDialog(false);
    }
}
