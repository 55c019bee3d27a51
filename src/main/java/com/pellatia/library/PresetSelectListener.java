/*
 * Makes the chosen preset active by copying its name and nine gains into the screen's bands, then
 * persistBands saves them and layoutUi redraws. The index must be valid in presets, and gains must
 * hold at least nine values.
 */
package com.pellatia.library;

import com.pellatia.utils.ItemSelectListener;

final class PresetSelectListener implements ItemSelectListener {

    private EffectGeqUI ui;

    PresetSelectListener(EffectGeqUI effectGeqUI) {
        this.ui = effectGeqUI;
    }

    public final void onItemSelected(int index) {
        this.ui.presetName = ((EqPreset) this.ui.presets.get(index)).name;
        for (int i = 0; i < 9; i++) {

            this.ui.bands[i] = ((EqPreset) this.ui.presets.get(index)).gains[i];

        }
        this.ui.persistBands();
        this.ui.layoutUi();
    }
}
