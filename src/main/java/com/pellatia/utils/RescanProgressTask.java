package com.pellatia.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.pellatia.library.AudioService;
import com.pellatia.wp.R;

/** This class periodically shows the number of tracks in the library
 * while the asynchronous rescan runs, until the rescan signals that
 * it has finished. */
public final class RescanProgressTask extends AsyncTask {
	
	private CCommandFramework commandFramework;
	private FavoriteMenu owner;
	private ProgressDialog progressDialog;
	
	public RescanProgressTask(FavoriteMenu owner) {
		this.owner = owner;
	}

	/** Waits until the rescan has finished, publishing progress every 200 ms */
	private Void waitForRescanFinish() 
	{
		Thread.currentThread().setName("Coptionmenu Guiupdate task AsyncTask");
		
		// The loop polls rescanFinished every 200 ms and exits only when RescanThread sets it non-zero.
		// An interrupt is logged and polling goes on, so nothing but rescanFinished ends the wait.
		while (owner.rescanFinished == 0)
		{
			try
			{
				Thread.sleep(200);
				publishProgress(new Integer[] {0});
			}
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
		// rescanFinished is reset to 0 so the next rescan's wait starts out blocked again.
		owner.rescanFinished = 0;
		return null;
	}

	/** Runs the wait method */
	@Override
	protected final Object doInBackground(Object... params) {
		return waitForRescanFinish();
	}
	
	/** Sets a new record count value and shows it in the dialog */
	@Override
	protected final void onProgressUpdate(Object... progress) {
		// The record count is read on the UI thread on every tick, using the framework set up in
		// onPreExecute.
		owner.libraryTrackCount = commandFramework.Pellatia_Command_CheckNoRecords();
		
		String message = "";
		if (CCommandFramework.isBetaVersion)
		{
			message = FavoriteMenu.appContext.getString(R.string.strDbLimitation);
		}
		
		message += "Now Total "+ owner.libraryTrackCount +" Media Files are in the Player Library";
		progressDialog.setMessage(message);
	}

	/** Dismisses the monitor dialog if it is being displayed */
	@Override
	protected final void onPostExecute(Object result) {
				
		// Errors from dismiss are ignored.
		if (this.progressDialog.isShowing()) 
		{
			try {
				this.progressDialog.dismiss();
				this.progressDialog = null;
			}
			catch (Exception e)
			{
			}
		}
		
	}

	/** Performs initialization tasks */
	@Override
	protected final void onPreExecute() {
		// The framework must be set up here, because onProgressUpdate uses it and would fail if it
		// were missing.
		this.progressDialog = new ProgressDialog((Activity) FavoriteMenu.appContext);
		this.commandFramework = AudioService.initFramework(FavoriteMenu.appContext);
		this.progressDialog.setTitle("Rescanning SDcard...");
		String message = "";
		if (CCommandFramework.isBetaVersion)
		{
			message = FavoriteMenu.appContext.getString(R.string.strDbLimitation);
		}
		this.progressDialog.setMessage(message+"It will take a while...");
		this.progressDialog.setCancelable(false);
		
		this.progressDialog.show();
	}
}
