/*
 * Sorts the current favorites playlist off the UI thread while a non-cancelable progress dialog is
 * shown, then rebuilds the track list screen. doInBackground calls runSort, and its string result
 * reaches onPostExecute on the UI thread. The playlist id and name, the framework, trackIds,
 * trackCount and the adapter are all static fields of FavoriteTrackListUI.
 */
package com.pellatia.library;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.Toast;

final class SortPlaylistTask extends AsyncTask
{
private ProgressDialog progressDialog;
private FavoriteTrackListUI ui;

SortPlaylistTask(FavoriteTrackListUI ui)
{
 this.ui = ui;
}

protected final void onPreExecute()
{
 this.progressDialog = new ProgressDialog(this.ui);
 this.progressDialog.setTitle("Sorting " + FavoriteTrackListUI.playlistName + " Playlist...");
 this.progressDialog.setMessage("It will take a while...");
 this.progressDialog.setCancelable(false);
 this.progressDialog.show();
 }

protected final void onProgressUpdate(Object[] values)
{
 if (((Integer[])values)[0].equals(Integer.valueOf(0)))
   this.progressDialog.setMessage("It will take a while...");
 }

protected final void onPostExecute(Object result)
{
 String outcome = (String)result;
 if (this.progressDialog.isShowing())
 {
   try
   {
     this.progressDialog.dismiss();
     this.progressDialog = null;
   }
   catch (Exception e)
   {
   }
 }
 // "0" means the sort was not done, so the list is left as it is
 if (outcome.compareToIgnoreCase("0") != 0)
 {
   FavoriteTrackListUI.trackCount = FavoriteTrackListUI.framework.Pellatia_Command_GetTrackCount(FavoriteTrackListUI.playlistId, FavoriteTrackListUI.playlistName);
   if (FavoriteTrackListUI.trackCount <= 0)
     Toast.makeText(this.ui, "No tracks found in " + FavoriteTrackListUI.playlistName + " playlist", Toast.LENGTH_SHORT).show();
   int[] trackId = new int[1];
   int[] status = new int[1];
   FavoriteTrackListUI.trackIds.clear();
   // Ids are fetched one index at a time, and an index whose lookup returns nonzero gets -1. That
   // leaves trackIds with exactly trackCount entries, which TrackListAdapter depends on because it
   // takes its count from trackCount but indexes trackIds.
   for (int i = 0; i < FavoriteTrackListUI.trackCount; i++)
   {
     if (FavoriteTrackListUI.framework.Pellatia_Command_GetTrackList(FavoriteTrackListUI.playlistId, FavoriteTrackListUI.playlistName, i, 1, trackId, status) == 0)
       FavoriteTrackListUI.trackIds.add(Integer.valueOf(trackId[0]));
     else
       FavoriteTrackListUI.trackIds.add(Integer.valueOf(-1));
   }
   // A new adapter is created and set so the list redraws from the rebuilt ids, and the title is
   // then updated with the new count.
   FavoriteTrackListUI.adapter = new TrackListAdapter(this.ui);
   ((ListView)this.ui.findViewById(android.R.id.list)).setAdapter(FavoriteTrackListUI.adapter);
   this.ui.setPlaylistTitle(FavoriteTrackListUI.playlistName, FavoriteTrackListUI.trackCount);
   return;
 }
 }

private static String runSort()
{
 String outcome;
 // A framework return of 1 leads to a two-second pause and the result "0"; any other value gives
 // "1" at once.
 if (FavoriteTrackListUI.framework.Pellatia_Command_Sort(FavoriteTrackListUI.playlistId) == 1)
 {
   try
   {
     Thread.sleep(2000L);
   }
   catch (InterruptedException e)
   {
     e.printStackTrace();
   }
   outcome = "0";
 }
 else
 {
   outcome = "1";
 }
 return outcome;
}

protected final Object doInBackground(Object[] params)
{
 return runSort();
 }
 }
