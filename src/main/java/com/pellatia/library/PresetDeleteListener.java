/*
 * Deletes the chosen preset. It removes the "<name>.peq" file from app storage and toasts if that
 * succeeds, then falls back to the first preset if the deleted one was active. Finally it drops
 * the entry from the list.
 */
package com.pellatia.library;

import android.widget.Toast;

import com.pellatia.utils.ItemSelectListener;

final class PresetDeleteListener implements ItemSelectListener {

    private EffectGeqUI ui;

    PresetDeleteListener(EffectGeqUI effectGeqUI) {
        this.ui = effectGeqUI;
    }

    public final void onItemSelected(int index) {
        StringBuilder builder = new StringBuilder(String.valueOf(
                ((EqPreset) this.ui.presets.get(index)).name));
        builder.append(".peq");
        // deleteFile returns false when no such file exists, so an entry without a file is still
        // removed from the list, just without the toast.
        boolean fileDeleted = this.ui.deleteFile(builder.toString());
        if (fileDeleted) {

            builder = new StringBuilder("Preset <");
            builder.append(((EqPreset) this.ui.presets.get(index)).name).append("> is removed");
            Toast.makeText(this.ui, builder.toString(), Toast.LENGTH_SHORT).show();

        }
        // The active-name match ignores case. If it matches, index 0's name and nine gains become
        // current, then they are saved and the screen is redrawn. Deleting index 0 itself copies
        // its own values first.
        if (this.ui.presetName.compareToIgnoreCase(((EqPreset) this.ui.presets.get(index)).name) == 0) {

            this.ui.presetName = ((EqPreset) this.ui.presets.get(0)).name;
            for (int i = 0; i < 9; i++) {

                this.ui.bands[i] = ((EqPreset) this.ui.presets.get(0)).gains[i];

            }
            this.ui.persistBands();
            this.ui.layoutUi();

        }
        // Removal comes last because every step above reads the entry at index.
        this.ui.presets.remove(index);
    }
}
