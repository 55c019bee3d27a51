/*
 * Shows and applies a shuffle on/off state through one image button. ShuffleButtonListener flips
 * shuffleMode between 0 and 1 and calls updateButton, which sets the icon and sends the mode to
 * the command framework.
 */
package com.pellatia.utils;

import android.view.View;
import android.widget.ImageButton;

import com.pellatia.wp.R;

public final class ShuffleModeController {
	int shuffleMode;
	private View.OnClickListener clickListener = new ShuffleButtonListener(this);
	private ImageButton button;	
	private CCommandFramework commandFramework;
	
	public ShuffleModeController(ImageButton button, int shuffleMode, CCommandFramework commandFramework)
	{
		this.shuffleMode = shuffleMode;
		this.button = button;
		this.button.setOnClickListener(clickListener);
		this.commandFramework = commandFramework;
		// commandFramework is set before this call because updateButton uses it.
		updateButton();
	}
	
	public final int getShuffleMode()
	{
		return shuffleMode;
	}
	
	final void updateButton() 
	{
		// Only 1 counts as on; any other value given to the constructor shows the off icon but is
		// still sent to the framework unchanged.
		if (shuffleMode == 1)
		{
			button.setImageResource(R.drawable.shuffle_on_button);
		}
		else 
		{
			button.setImageResource(R.drawable.shuffle_off_button);
		}
		commandFramework.Pellatia_Command_SetShuffleMode(shuffleMode);
	}
}
