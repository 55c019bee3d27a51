package com.pellatia.library;

import android.view.View;

/**
 * A click passes 91 to access$100 on the equalizer screen.
 */
final class Geq91ClickListener implements View.OnClickListener {

    private EffectGeqUI ui;

    Geq91ClickListener(EffectGeqUI effectGeqUI) {
        this.ui = effectGeqUI;
    }

    public final void onClick(View v) {
        EffectGeqUI.access$100(this.ui, 91);
    }
}
