/*
 * Keeps a playback time scale and a stored repeat mode for one image button. Clicks go to
 * RepeatButtonListener, which steps timeScale and calls updateButton. updateButton sends timeScale
 * to the command framework and picks the icon and the label text. repeatMode is read from and
 * written to the default shared preferences under "RepeatMode".
 */
package com.pellatia.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;

import com.pellatia.library.AudioService;
import com.pellatia.wp.R;

public final class RepeatModeController {
	int repeatMode;
	SharedPreferences prefs;
	private ImageButton button;
	private CCommandFramework commandFramework;
	private View.OnClickListener clickListener =
		new RepeatButtonListener(this);
	/** Playback time scale, stepped by the button */
	double timeScale = 1.0;

	public RepeatModeController(ImageButton button, Context context)
	{
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// repeatMode starts from the stored "RepeatMode" preference, or 0 when none is stored.
		this.repeatMode = this.prefs.getInt("RepeatMode", 0);
		this.commandFramework = AudioService.initFramework(context);
		
		this.button = button;
		this.button.setOnClickListener(clickListener);
		// This runs last because updateButton needs both commandFramework and button; with
		// timeScale at 1.0 it sends 1.0 and shows repeat_all_button.
		updateButton();
	}
	
	public final int getRepeatMode()
	{
		return this.repeatMode;
	}
	
/**
 * Sets repeatMode to 0 and commits it, so the next controller built reads 0; timeScale is left as
 * it is and is sent again by updateButton.
 */
public final int resetRepeatMode()
{
	this.repeatMode = 0;
	updateButton();
	SharedPreferences.Editor editor = prefs.edit();
	editor.putInt("RepeatMode", repeatMode);
	editor.commit();
	return this.repeatMode;
}
	
	public final int getRepeatState()
	{
		int repeatState = 0;
		
		// Only repeat mode 2 maps to state 1; modes 0, 1 or any other value give 0.
		if(this.repeatMode == 2)
		{
			repeatState = 1;
		}
		
		return repeatState;
	}

	public final String updateButton()
	{

		String resultStr = "";
		
		  // The framework gets timeScale before the icon is chosen, even when the value matches no
		  // branch below.
		  commandFramework.Pellatia_Command_SetRepeatMode(timeScale);

		  // Exact == on doubles holds because steps of 0.25 from 1.0 are exact in binary, e.g.
		  // 1.75 + 0.25 gives exactly 2.0.
		  if (timeScale==1){
			    button.setImageResource(R.drawable.repeat_all_button);
			    resultStr = "Time Scale 1.0";
			  	}
			  else if (timeScale==1.25)
			  	{
			  	button.setImageResource(R.drawable.repeat_all_button);
			  	resultStr = "Time Scale 1.25";
			  	}

			  else if (timeScale==1.5)
			  	{
			    button.setImageResource(R.drawable.repeat_all_button);
			    resultStr = "Time Scale 1.5";
			  	}
			  else if (timeScale==1.75)
			    {
			    button.setImageResource(R.drawable.repeat_all_button);
			    resultStr = "Time Scale 1.75";
			    }
			  else if (timeScale==2)
			    {
			    button.setImageResource(R.drawable.repeat_all_button);
			    resultStr = "Time Scale 2.0";
			    }
			  else if (timeScale==0.25)
			    {
			    button.setImageResource(R.drawable.repeat_all_button);
			    resultStr = "Time Scale 0.25";
			    }
			  else if (timeScale==0.5)
			    {
			    button.setImageResource(R.drawable.repeat_all_button);
			    resultStr = "Time Scale 0.50";
			    }
			  else if (timeScale==0.75)
			    {
			    button.setImageResource(R.drawable.repeat_all_button);
			    resultStr = "Time Scale 0.75";
			    }
			  else
			  	{
			    // Any value not listed above ends here and shows repeat_off_button.
			    button.setImageResource(R.drawable.repeat_off_button);
			    resultStr = "time Scale default";
			  	}

			  return resultStr;
	
	}
}
