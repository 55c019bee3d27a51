package com.pellatia.utils;

import android.os.AsyncTask;

/**
 * Fills the graph view's data on a background thread and refreshes the view when done.
 */
final class GraphDataTask extends AsyncTask {
    private byte[] data;
    private GraphView view;
    private int graphMode;

    public GraphDataTask(GraphView gView, byte[] buffer, int graphMode) {
		view = gView;
    	data = buffer;
    	this.graphMode = graphMode;
	}

	@Override
    protected final void onPreExecute() {
    }

    @Override
    protected final Object doInBackground(Object... params) {

    	// Reads the first 9 bytes of the buffer, so it must hold at least 9.
    	for (int i = 0; i < 9; i++) {
    		view.gridValues[i]	= data[i];
    	}
    	
    	CCommandFramework framework = new CCommandFramework();
    	// Clears all 1024 magnitude slots before the computation writes into them.
    	for (int i = 0; i < 1024; i++) {
    		view.magnitudes[i] = 0;
    	}
    	framework.Pellatia_Command_ComputeGraphData(view.gridValues, view.magnitudes, graphMode);

    	return null;
    }

    @Override
    protected final void onPostExecute(Object result) {
    	// Update UI once you are done
        view.invalidate();
        
       	// onPostExecute runs on the UI thread. The lock keeps clearing busy and the shared counter
       	// update together.
       	synchronized (view) {
        	view.busy = false;
        	GraphView.termCount++;
       	}

   }
}
