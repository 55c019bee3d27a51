/*
 * Cycles a five-step amplify setting on each click: it updates the button icon, sends the matching
 * factor to the activity's command framework and passes the step index to AudioService.
 */
package com.pellatia.playerui;

import android.view.View;

import com.pellatia.library.AudioService;
import com.pellatia.wp.R;

final class AmplifyClickListener implements View.OnClickListener {
	
	private OpenWith activity;
	
	AmplifyClickListener(OpenWith activity) {
		this.activity = activity;
	}
	
	
	@Override
	public final void onClick(View v) {
		// Advance, then wrap so the mode stays in 0..4; from 4 the next click gives 5, which
		// resets to 0 and shows 1x.
		activity.amplifyMode++;
		if(activity.amplifyMode > 4) {
			activity.amplifyMode = 0;
		}
		
		switch(activity.amplifyMode) {
		// Each case sends 2 to the power of the mode, so mode 0 sends 1 and mode 3 sends 8.
		case 0:
			activity.amplifyButton.setImageResource(R.drawable.amplify_1x);
			activity.commandFramework.Pellatia_Command_SetShuffleMode(1);
			break;
		case 1:
			activity.amplifyButton.setImageResource(R.drawable.amplify_2x);
			activity.commandFramework.Pellatia_Command_SetShuffleMode(2);
			break;
		case 2:
			activity.amplifyButton.setImageResource(R.drawable.amplify_4x);
			activity.commandFramework.Pellatia_Command_SetShuffleMode(4);
			break;
		case 3:
			activity.amplifyButton.setImageResource(R.drawable.amplify_8x);
			activity.commandFramework.Pellatia_Command_SetShuffleMode(8);
			break;
		case 4:
			activity.amplifyButton.setImageResource(R.drawable.amplify_16x);
			activity.commandFramework.Pellatia_Command_SetShuffleMode(16);
			break;
		default:
			activity.amplifyButton.setImageResource(R.drawable.amplify_1x);
			break;
		}
		
		// AudioService gets the index (0..4), not the factor.
		AudioService.setStartIndex(activity.amplifyMode);
		
	}
}
