package com.pellatia.library;

import android.view.View;

/**
 * A click passes 90 to showPresetMenu on the equalizer screen.
 */
final class Geq90ClickListener implements View.OnClickListener {

    private EffectGeqUI ui;

    Geq90ClickListener(EffectGeqUI effectGeqUI) {
        this.ui = effectGeqUI;
    }

    public final void onClick(View v) {
        EffectGeqUI.showPresetMenu(this.ui, 90);
    }
}
