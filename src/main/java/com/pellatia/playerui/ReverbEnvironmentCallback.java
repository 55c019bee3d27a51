/*
 * Receives the reverb menu choice, stores it with its name from the reverb string array, and
 * reports the outcome in a short toast and on the player's reverb status.
 */
package com.pellatia.playerui;

import android.widget.Toast;

import com.pellatia.library.AudioEffectPrefs;
import com.pellatia.utils.ItemSelectListener;
import com.pellatia.wp.R;

final class ReverbEnvironmentCallback implements ItemSelectListener {
	private EffectButtonClickListener effectListener;
	
	ReverbEnvironmentCallback(EffectButtonClickListener effectListener) {
		this.effectListener = effectListener;
	}

	public final void onItemSelected(int ind) {
        // The chosen index is used directly into this array, so it must be within its bounds.
        String[] revrbEnvironments = effectListener.playerUi.getApplicationContext().getResources().getStringArray(R.array.strarrReverbEnvironments);

		/* Set new reverb environment in user preferences */
		AudioEffectPrefs.setReverbEnvironment(effectListener.playerUi.prefs, effectListener.playerUi.player, ind, revrbEnvironments[ind]);
				
		/* Inform user of change */
		String curRevrb = AudioEffectPrefs.getReverbEnvironmentName(effectListener.playerUi.prefs);
		// Index 0 reads as "Reverb effect turned" plus the stored name; any other index names the
		// chosen environment.
		if (ind == 0) {
			Toast.makeText(effectListener.playerUi.getApplicationContext(), "Reverb effect turned " + curRevrb, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(effectListener.playerUi.getApplicationContext(), "Reverb environment is set to  " + curRevrb, Toast.LENGTH_SHORT).show();
		}        						
		/* Update player UI */
		PlayerUI.setReverbStatus(effectListener.playerUi, "Reverb", curRevrb);				
	}
}
