package com.pellatia.playerui;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

/**
 * Flips the ShuffleOn preference between 0 and 1; any value other than 1 counts as off.
 */
final class ShuffleClickListener implements View.OnClickListener {
	private PlayerUI playerUi;
	
	ShuffleClickListener(PlayerUI playerUi) {
		this.playerUi = playerUi;
	}
	
	public final void onClick(View v) {				
		/* Toggle shuffle state */
		String shuffleFeedback = "";
		SharedPreferences.Editor spefsEditor;
		int shuffleState = playerUi.prefs.getInt("ShuffleOn", 0);
		if (shuffleState == 1) {
			/* Currently shuffle is on let's set it as off */
			shuffleFeedback = "Off";
			shuffleState = 0;
		} else {
			/* Currently shuffle is off let's set it as on */
			shuffleFeedback = "On";
			shuffleState = 1;			
		}

		spefsEditor = playerUi.prefs.edit();	
		spefsEditor.putInt("ShuffleOn", shuffleState);
		// commit writes synchronously, so updateShuffleButton reads the new value.
		spefsEditor.commit();
			
		/* Update shuffle button's status */
		shuffleFeedback = "Shuffle is " + shuffleFeedback;
		Toast.makeText(v.getContext(), shuffleFeedback, Toast.LENGTH_SHORT).show();
		playerUi.updateShuffleButton();		
	}
}
