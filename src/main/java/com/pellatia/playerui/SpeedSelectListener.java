/*
 * Maps a menu choice from 1 to 7 onto playback speeds 0.5 to 2.0 in steps of 0.25, updating the
 * button icon, the activity's speed and speedMode, then passes speedMode to AudioService.
 */
package com.pellatia.playerui;

import com.pellatia.library.AudioService;
import com.pellatia.utils.ItemSelectListener;
import com.pellatia.wp.R;

final class SpeedSelectListener implements ItemSelectListener {

	private OpenWith activity;
	
	SpeedSelectListener(OpenWith activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onItemSelected(int which) {

		// Values outside 1..7 match no case, so speed and icon stay as they were.
		switch (which) {
		case 1:
			activity.speedButton.setImageResource(R.drawable.speed_05);
			activity.setPlaybackSpeed(0.5d);
			activity.speedMode = 1;
			break;
		case 2:
			activity.speedButton.setImageResource(R.drawable.speed_075);
			activity.setPlaybackSpeed(0.75d);
			activity.speedMode = 2;
			break;
		case 3:
			activity.speedButton.setImageResource(R.drawable.speed_1);
			activity.setPlaybackSpeed(1d);
			activity.speedMode = 3;
			break;
		case 4:
			activity.speedButton.setImageResource(R.drawable.speed_125);
			activity.setPlaybackSpeed(1.25d);
			activity.speedMode = 4;
			break;
		case 5:
			activity.speedButton.setImageResource(R.drawable.speed_15);
			activity.setPlaybackSpeed(1.5d);
			activity.speedMode = 5;
			break;
		case 6:
			activity.speedButton.setImageResource(R.drawable.speed_175);
			activity.setPlaybackSpeed(1.75d);
			activity.speedMode = 6;
			break;
		case 7:
			activity.speedButton.setImageResource(R.drawable.speed_2);
			activity.setPlaybackSpeed(2d);
			activity.speedMode = 7;
			break;
		}
		
		// Runs for every selection, so an out-of-range value re-sends the previous speedMode;
		// choosing 4 sets 1.25x and sends 4.
		AudioService.setEndIndex(activity.speedMode);
		
	}
}
