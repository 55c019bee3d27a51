/*
 * Handles taps on the effect buttons, keyed by the view id given at construction. Bass and treble
 * open one effect screen, and any unmatched id opens another, both for result with request code
 * 111. Reverb opens a chooser menu whose callback reaches back through this listener to the player
 * screen. Stereo widening toggles in place.
 */
package com.pellatia.playerui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.pellatia.library.AudioEffectPrefs;
import com.pellatia.wp.R;

final class EffectButtonClickListener implements View.OnClickListener {
	private final int effectType;
	/**
	 * Left package-visible so the reverb callback can reach the player screen's preferences and
	 * player.
	 */
	PlayerUI playerUi = null;
	
	EffectButtonClickListener (PlayerUI playerUi, int effectType) {
		this.playerUi = playerUi;
		this.effectType = effectType;
	}
	
	public final void onClick(View v) {
		/* Applying effect */
		Intent effectIntent = new Intent();
		switch (effectType) {
			case R.id.pui_esb_bass: 
			case R.id.pui_esb_treble: {
				effectIntent.setClassName(playerUi.getString(R.string.strPackageName), "com.pellatia.library.EffectBnTUI");
				playerUi.startActivityForResult(effectIntent, 111);	
			}
			break;
			
			case R.id.pui_esb_reverb: {
				playerUi.optionsMenu.showReverbMenu(new ReverbEnvironmentCallback(this));
			}
			break;

			case R.id.pui_esb_sw: {
				/* Show state of effects that were turned off */
				String msgPrefix = "";
				// Only when widening is about to be switched on are other disabled effects listed
				// first, joined to the main message by a comma.
				if (!AudioEffectPrefs.isStereoWideningOn(playerUi.prefs)) {
					msgPrefix = AudioEffectPrefs.describeDisabledEffects(2, playerUi.prefs, playerUi.player);
					if (msgPrefix.length() != 0) {
						msgPrefix += ", ";
					}
				}

				/* Toggle stereo widening */
				AudioEffectPrefs.toggleStereoWidening(playerUi.prefs, playerUi.player);
				String msg = msgPrefix + "Stereo Widening effect turned " + (AudioEffectPrefs.isStereoWideningOn(playerUi.prefs) ? "ON" : "OFF");
				Toast.makeText(playerUi, msg, Toast.LENGTH_LONG).show();
				playerUi.updateEffectsStatus();
			}
			break;
			
			default: {
				effectIntent.setClassName(playerUi.getString(R.string.strPackageName), "com.pellatia.library.EffectGeqUI");
				playerUi.startActivityForResult(effectIntent, 111);
			}
			break;
		}
	}
}
