/*
 * Runs the native sort of the current playlist off the UI thread behind a progress dialog the user
 * cannot cancel. Depending on the result string, it then rebuilds the artist adapter and attaches
 * it to the owner's list view.
 */
package com.pellatia.library;

import android.app.ProgressDialog;
import android.os.AsyncTask;

final class SortPlaylistTask2 extends AsyncTask
{
    private AudioArtistUI owner;
    private ProgressDialog progressDialog;

    SortPlaylistTask2(AudioArtistUI ui)
    {
        owner = ui;
    }

    final protected void onPreExecute()
    {
        progressDialog = new ProgressDialog(owner);
        progressDialog.setTitle((new StringBuilder("Sorting ")).append(AudioArtistUI.playListName).append(" Playlist...").toString());
        progressDialog.setMessage("It will take a while...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private String sortPlaylist()
    {
        String outcome = "1";
        // If the sort call returns 1, the worker sleeps 2 seconds and reports "0". Any other
        // return value reports "1".
        if(owner.commands.Pellatia_Command_Sort(AudioArtistUI.playListId) == 1)
        {
            try
            {
                Thread.sleep(2000L);
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
            }
            outcome = "0";
        }
        return outcome;
    }

    final protected void onProgressUpdate(Object values[])
    {
        if(((Integer[])values)[0].equals(Integer.valueOf(0)))
            progressDialog.setMessage("It will take a while...");
    }

    final protected void onPostExecute(Object result)
    {
        String outcome = (String)result;
        // Any error from dismiss is swallowed, and the dialog reference is cleared.
        if(progressDialog.isShowing())
        {
            try
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
            catch(Exception e) { }
        }
        // A result other than "0" replaces the adapter, whose constructor reloads every group from
        // the native layer.
        if(outcome.compareToIgnoreCase("0") != 0)
        {
            owner.adapter = new AudioArtistAdapter(owner, owner);
            owner.listView.setAdapter(owner.adapter);
        }
    }

    final protected Object doInBackground(Object params[])
    {
        return sortPlaylist();
    }

}
