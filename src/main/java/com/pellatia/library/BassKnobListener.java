/*
 * Applies a bass knob change. It shows a long toast when describeDisabledEffects returns any text,
 * then writes the new bass value with the stored treble through setBassAndTreble. It shows the
 * value in the bass panel, then re-reads the band levels and restarts the graph analysis in mode
 * 0.
 */
package com.pellatia.library;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellatia.utils.KnobView;
import com.pellatia.wp.R;

final class BassKnobListener implements View.OnClickListener {

    private EffectBnTUI tui;

    BassKnobListener(EffectBnTUI view) {
        this.tui = view;
    }

    public final void onClick(View v) {
        KnobView knob = (KnobView) v;
        float bassValue = knob.getKnobValue();
        String failedEffects = AudioEffectPrefs.describeDisabledEffects(1, this.tui.prefs, this.tui.commands);
        if (failedEffects.length() != 0) {

            Toast.makeText(this.tui.getApplicationContext(), failedEffects, Toast.LENGTH_LONG).show();

        }
        // Treble is read back from preferences, so only bass changes even though both values are
        // always written together.
        AudioEffectPrefs.setBassAndTreble(this.tui.prefs, this.tui.commands, bassValue, AudioEffectPrefs.getTrebleValue(this.tui.prefs));
        LinearLayout layout = (LinearLayout) this.tui.findViewById(R.id.ebntui_bass);
        TextView text = (TextView) layout.findViewById(R.id.eui_tvValue);
        // The int cast truncates toward zero, so 4.7 shows as 4 and -4.7 as -4.
        text.setText("" + (int) bassValue);
        // Levels are re-read after setBassAndTreble, so the graph starts from whatever that call
        // stored.
        this.tui.levels = AudioEffectPrefs.loadEqBands(this.tui.prefs);
        this.tui.graph.startAnalysis(this.tui.levels, 0);
    }
}
