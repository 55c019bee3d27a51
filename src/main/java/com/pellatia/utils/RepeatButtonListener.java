package com.pellatia.utils;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

final class RepeatButtonListener implements View.OnClickListener 
{
	/** owning instance of the RepeatModeController */
	private RepeatModeController owner;
	/** Creates a new instance of the repeat button listener class
	 * @param owner the owner of the repeat button listener
	 */
	RepeatButtonListener(RepeatModeController owner)
	{
		this.owner = owner;
	}
	
	/** Steps the time scale by 0.25, going back to 0.5 after 2.0, updates
	 * the button and shows the new time scale.
	 */
	@Override
	public final void onClick(View v) 
	{
		String resultStr="";
		
		// Stepping from 2.0 gives 2.25, which is over 2 and wraps to 0.5. So 0.25 and 0.75 are
		// never reached by clicking, only values from 0.5 to 2.0 are.
		owner.timeScale = owner.timeScale + 0.25;
		if (owner.timeScale>2){
			owner.timeScale = 0.5;
			
		}

	resultStr = owner.updateButton();
	Toast.makeText(v.getContext(), resultStr, Toast.LENGTH_SHORT).show();
	
	SharedPreferences.Editor editor = owner.prefs.edit();
	// Only repeatMode is stored; the changed timeScale is not saved.
	editor.putInt("RepeatMode", owner.repeatMode);
	editor.commit();
			
		
	}
}
