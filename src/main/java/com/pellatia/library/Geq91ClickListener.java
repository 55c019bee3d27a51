package com.pellatia.library;

import android.view.View;

/**
 * A click passes 91 to showPresetMenu on the equalizer screen.
 */
final class Geq91ClickListener implements View.OnClickListener {

    private EffectGeqUI ui;

    Geq91ClickListener(EffectGeqUI effectGeqUI) {
        this.ui = effectGeqUI;
    }

    public final void onClick(View v) {
        EffectGeqUI.showPresetMenu(this.ui, 91);
    }
}
