/*
 * Initializes the player when the tabbed library starts, behind a progress dialog the user cannot
 * cancel. On a worker thread it loads the native library, starts the native threads, rescans the
 * library and checks for deleted tracks. Progress codes published from the worker update the
 * dialog on the UI thread. On success it makes the tab host visible, selects the first tab and
 * starts AudioService with a ValidStart flag. On failure the dialog shows a memory-card message,
 * then closes, and nothing else is started.
 */
package com.pellatia.library;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TabHost;
import android.widget.Toast;

import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.CTrackInfo;
import com.pellatia.wp.R;

final class StartupTask extends AsyncTask {
    private TabbedLibraryUI tabbedLibrary;
    private ProgressDialog progressDialog;

    StartupTask(TabbedLibraryUI tablibraryui) {
        tabbedLibrary = tablibraryui;
    }

    final protected void onPreExecute() {
        progressDialog = new ProgressDialog(tabbedLibrary);
        progressDialog.setTitle("Initializing Pellatia Player...");
        String s = "";
        // Beta builds put the strDbLimitation text in front of the dialog message.
        if (CCommandFramework.isBetaVersion) {
            s = tabbedLibrary.getString(R.string.strDbLimitation);
        }
        progressDialog.setMessage((new StringBuilder(String.valueOf(s))).append("It will take a while...").toString());
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Runs on the worker thread and expects the Context as the first execute argument. It returns
     * "1" on success and "0" when the native threads fail to start.
     */
    private String initialize(Context acontext[]) {
        String s = "1";
        int i = CTrackInfo.initNativeLibrary(acontext[0]);
        // Publishes progress [0, result]. The UI thread then refreshes the message, and if the
        // native init result is 0 it also shows a warning toast.
        publishProgress(new Integer[] {
            Integer.valueOf(0), Integer.valueOf(i)
        });
        if (TabbedLibraryUI.startNativeThreads(acontext[0])) {
            // The same first scan and deleted-file check as the player's start.
            AudioService.rescanLibrary(acontext[0]);
            AudioService.checkDeletedTracks(acontext[0]);
            CTrackInfo.noOp();
        } else {
            s = "0";
            publishProgress(new Integer[] {
                Integer.valueOf(2)
            });
            try {
                Thread.sleep(2000L);
            }
            catch (InterruptedException interruptedexception) {
                interruptedexception.printStackTrace();
            }
        }
        return s;
    }

    final protected void onProgressUpdate(Object aobj[]) {
        Integer ainteger[] = (Integer[])aobj;
        // Code 0 repeats the message that onPreExecute set.
        if (ainteger[0].equals(Integer.valueOf(0))) {
            String s = "";
            if (CCommandFramework.isBetaVersion) {
                s = tabbedLibrary.getString(R.string.strDbLimitation);
            }
            progressDialog.setMessage((new StringBuilder(String.valueOf(s))).append("It will take a while...").toString());
            if (ainteger[1].equals(Integer.valueOf(0))) {
                CTrackInfo.noOp();
                // A duration of 0 is Toast.LENGTH_SHORT.
                Toast.makeText(tabbedLibrary, "Installation corrupted, running pellatia player in abnormal mode", 0).show();
            }
        } else {
            if (ainteger[0].equals(Integer.valueOf(1))) {
                progressDialog.setMessage("Checking License...");
                return;
            }
            if (ainteger[0].equals(Integer.valueOf(2))) {
                progressDialog.setMessage("Initialization failed. Memory card is not mounted.");
                return;
            }
        }
    }

    final protected void onPostExecute(Object obj) {
        String s = (String)obj;
        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            }
            catch (Exception exception) { }
        }
        // "0" means the native threads failed, so once the dialog is gone nothing else is started.
        if (s.compareToIgnoreCase("0") == 0) {
            CTrackInfo.noOp();
            return;
        } else {
            TabHost tabhost = tabbedLibrary.getTabHost();
            // 0 is View.VISIBLE. The first tab is selected right after.
            tabhost.setVisibility(0);
            tabhost.setCurrentTab(0);
            Intent intent = new Intent(tabbedLibrary, AudioService.class);
            intent.putExtra("ValidStart", true);
            tabbedLibrary.startService(intent);
            CTrackInfo.noOp();
            return;
        }
    }

    /**
     * Casts the execute arguments to Context[]. initialize reads only the first one.
     */
    final protected Object doInBackground(Object aobj[]) {
        return initialize((Context[])aobj);
    }

    /**
     * Extra constructor that ignores byte0 and only delegates to the one-argument one.
     */
    StartupTask(TabbedLibraryUI tablibraryui, byte byte0)
    {
        this(tablibraryui);
    }
}
