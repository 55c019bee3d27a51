package com.pellatia.library;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellatia.utils.KnobView;
import com.pellatia.wp.R;

/**
 * Applies a treble knob change. It shows a long toast when describeDisabledEffects returns any
 * text, then writes the new treble with the stored bass through setBassAndTreble. It shows the
 * value in the treble panel, then re-reads the band levels and restarts the graph analysis in mode
 * 0.
 */
final class TrebleKnobListener implements View.OnClickListener {

    private EffectBnTUI tui;

    TrebleKnobListener(EffectBnTUI effectBnTUI) {
        this.tui = effectBnTUI;
    }

    public final void onClick(View v) {
        KnobView knob = (KnobView) v;
        float trebleValue = knob.getKnobValue();
        String failedEffects = AudioEffectPrefs.describeDisabledEffects(1, this.tui.prefs, this.tui.commands);
        if (failedEffects.length() != 0) {

            Toast.makeText(this.tui.getApplicationContext(),
                    failedEffects, Toast.LENGTH_LONG).show();
        }
        // Bass is read back from preferences, so only treble changes even though both values are
        // always written together.
        AudioEffectPrefs.setBassAndTreble(this.tui.prefs, this.tui.commands,
                AudioEffectPrefs.getBassValue(this.tui.prefs), trebleValue);
        LinearLayout layout = (LinearLayout) this.tui.findViewById(R.id.ebntui_treble);
        TextView text = (TextView) layout.findViewById(R.id.eui_tvValue);
        // The int cast truncates toward zero, so 3.9 shows as 3 and -3.9 as -3.
        text.setText("" + (int) trebleValue);
        // Levels are re-read after setBassAndTreble, so the graph starts from whatever that call
        // stored.
        this.tui.levels = AudioEffectPrefs.loadEqBands(this.tui.prefs);
        this.tui.graph.startAnalysis(this.tui.levels, 0);
    }
}
