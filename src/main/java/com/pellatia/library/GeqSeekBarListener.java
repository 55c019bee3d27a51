/*
 * Handles the equalizer's vertical band sliders. Each progress change shows and stores the band
 * gain, and the end of a drag redraws the graph in mode 4.
 */
package com.pellatia.library;

import android.widget.TextView;
import android.widget.Toast;

import com.pellatia.utils.VerticalSeekBar;
import com.pellatia.utils.VerticalSeekListener;

final class GeqSeekBarListener implements VerticalSeekListener {

    private EffectGeqUI ui;

    GeqSeekBarListener(EffectGeqUI effectGeqUI) {
        this.ui = effectGeqUI;
    }

    @Override
    public final void onStopTracking() {
        this.ui.graphMode = 4;
        this.ui.graph.startAnalysis(this.ui.bands, this.ui.graphMode);
    }

    @Override
    public final void onProgressChanged(VerticalSeekBar sb, int progress, boolean fromUser) {
        String failedEffects = AudioEffectPrefs.describeDisabledEffects(0, this.ui.preferences, this.ui.framework);
        if (failedEffects.length() != 0) {

            Toast.makeText(this.ui.getApplicationContext(), failedEffects, Toast.LENGTH_LONG).show();

        }
        TextView text = (TextView) sb.getTag();
        // Progress is offset by 6, so progress 0 shows -6 and progress 12 shows 6.
        text.setText(new StringBuilder(String.valueOf(progress - 6)).toString());
        // The band index is the slider id minus 10, so id 10 writes bands[0] and id 18 writes
        // bands[8].
        this.ui.bands[sb.getId() - 10] = (byte) (progress - 6);
        // Only changes with fromUser true mark the preset as unsaved; other changes leave the name
        // and button text as they are.
        if (fromUser) {

            this.ui.presetName = "unsaved*";
            this.ui.presetButton.setText(this.ui.presetName);

        }
    }
}
