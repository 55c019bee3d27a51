package com.pellatia.utils;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pellatia.wp.R;

/** The listener to a url input */
public final class UrlInputListener implements DialogInterface.OnClickListener {
	/** URL entered by user */
	private String url = null;
	/** View object */
	private View view = null;
	/** The handler responsible for calling the ok button clicked method on receiving url */
	private TrackSelectListener listener;
	/** The request code for the operation. */
	private int requestCode;
	
	/** Create a new instance of a url listener. The request code is the request to be
	 * executed by the caller. 
	 * 
	 * @param view the view object
	 * @param listener the handler responsible for ok button click
	 * @param requestCode the request code for the operation to be executed
	 */
	public UrlInputListener(View view, TrackSelectListener listener, int requestCode) 
	{
		this.view = view;
		this.listener = listener;
		this.requestCode = requestCode;
	}

	/** When the user clicks the ok or cancel button, the url is accepted or rejected.
	 * If ok is pressed, a validation check is done to make sure the url is non-
	 * empty and then the watcher for the ok button is notified, else it is passed
	 * a null object.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) 
	{
		// Only the positive button reads the text field; any other button reports null to the
		// listener.
		if (which == DialogInterface.BUTTON_POSITIVE) 
		{
			url = ((EditText)view.findViewById(R.id.edt_url)).getText().toString();
			// Text that is empty or only whitespace shows a toast and returns without telling the
			// listener. The entered text is passed on untrimmed.
			if (url.trim().length() == 0) 
			{
				Toast toast = Toast.makeText(FavoriteMenu.appContext, "Please enter valid text.", Toast.LENGTH_SHORT);
				toast.show();
				return;
			}
		} 
		else 
		{
			url = null;
		}
		
		if (listener != null)
		{
			// With no listener the result is dropped without notice. The request code is passed
			// back as given to the constructor.
			listener.onTrackSelected(url, requestCode);
		}
	}
}
