package com.pellatia.library;

import android.view.View;

/**
 * A click passes 90 to access$100 on the equalizer screen.
 */
final class Geq90ClickListener implements View.OnClickListener {

    private EffectGeqUI ui;

    Geq90ClickListener(EffectGeqUI effectGeqUI) {
        this.ui = effectGeqUI;
    }

    public final void onClick(View v) {
        EffectGeqUI.access$100(this.ui, 90);
    }
}
