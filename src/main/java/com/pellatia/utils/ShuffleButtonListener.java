package com.pellatia.utils;

import android.view.View;
import android.widget.Toast;

final class ShuffleButtonListener implements View.OnClickListener 
{
	/** owning instance of the ShuffleModeController */
	private ShuffleModeController owner;
	
	/** Creates a new instance of the shuffle button listener class
	 * @param owner the owner of the shuffle button listener
	 */
	ShuffleButtonListener(ShuffleModeController owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void onClick(View v) 
	{
		String strShuffleMode = "";
		// Any mode other than 1 counts as off and is set to 1.
		if (owner.shuffleMode == 1)
		{
			strShuffleMode = "Off";
			owner.shuffleMode = 0;
		}
		else 
		{
			owner.shuffleMode = 1;
			strShuffleMode = "On";
		}
		Toast.makeText(v.getContext(), "Shuffle is " + strShuffleMode, Toast.LENGTH_SHORT).show();
        // The mode is changed before updateButton, so the image and the framework receive the new
        // value.
        owner.updateButton();
	}
}
