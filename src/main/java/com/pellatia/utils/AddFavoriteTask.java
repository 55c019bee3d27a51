package com.pellatia.utils;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.pellatia.wp.R;

/** Executes the add favorite db operation asynchronously to avoid blocking 
 * the UI thread as it is a long running operation */
final class AddFavoriteTask extends AsyncTask {
	private FavoriteMenu owner;
	private ProgressDialog progressDialog;
	
	AddFavoriteTask(FavoriteMenu owner) {
		this.owner = owner;
	}
	
	/** @param progress the current update value
	 */
	@Override
	protected final void onProgressUpdate(Object... progress) {
		
	}

	/** When this method is entered, it starts off the progress dialog before
	 * the add favorite operation runs */
	@Override
	protected final void onPreExecute() {
		// The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
		this.progressDialog = new ProgressDialog(FavoriteMenu.appContext);
		this.progressDialog.setTitle("Initializing " + FavoriteMenu.appContext.getString(R.string.app_name) + "...");
		this.progressDialog.setMessage("Adding to Favorites It will take a while...");
		this.progressDialog.setCancelable(false);
		
		this.progressDialog.show();
	}

	/** This method executes the actual add to favorite operation */
	@Override
	protected final Object doInBackground(Object... context) {
		Thread.currentThread().setName("AddFavUpdateTask AsyncTask");
		
		// The list is found through lastChoice at run time, so a later change to lastChoice
		// changes which list is used.
		String favoriteListName = (String) owner.favoriteLists.get(owner.lastChoice);
		Integer result = owner.addToFavorites(favoriteListName);
		return result;
	}

	/** Dismisses the progress dialog and shows the result of the operation. Called 
	 * after the add to favorite operation has finished */
	@Override
	protected final void onPostExecute(Object result) {
		// The cast assumes doInBackground returned an Integer; a null result would throw here.
		int resultCode = (Integer) result;
				
		if (this.progressDialog.isShowing()) 
		{
			// Errors from dismiss are ignored so that the result is still shown after the dialog
			// is closed.
			try 
			{
				this.progressDialog.dismiss();
				this.progressDialog = null;
			}
			catch (Exception e)
			{}
		}
		
		// The name is looked up again through lastChoice rather than passed on from
		// doInBackground.
		String favoriteListName = (String) owner.favoriteLists.get(owner.lastChoice);
		owner.showFavoriteResult(favoriteListName, resultCode);
		
	}
}
