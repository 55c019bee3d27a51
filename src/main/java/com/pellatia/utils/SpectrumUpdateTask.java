/*
 * Polls the framework for 25 spectrum bar levels every 250 ms on a background thread while the
 * view shows the spectrum and is not paused. After each successful read it publishes the levels so
 * the view redraws. view.taskRunning is true from onPreExecute until onPostExecute, which lets the
 * view tell whether a poller is active.
 */
package com.pellatia.utils;

import android.os.AsyncTask;

final class SpectrumUpdateTask extends AsyncTask {
   private SpectrumView view;
   /**
    * The task reuses a single array, and onProgressUpdate hands that same object to the view, so
    * later reads overwrite what the view draws.
    */
   private int[] spectrumData = new int[25];

   public SpectrumUpdateTask(SpectrumView view) {
      this.view = view;
   }

   private Void pollSpectrumLoop() {
      // Uses its own framework instance for the polling.
      CCommandFramework framework = new CCommandFramework();
      int[] retVal = new int[1];

      int status;
      while (this.view.showSpectrum && !this.view.paused) {
         if (this.view.paused) {
            int i = 0;

            while (true) {
               if (i >= 25) {
                  status = 0;
                  break;
               }

               this.spectrumData[i] = 0;
               ++i;
            }
         } else {
            status = framework.Pellatia_Command_GetSpectrumData(this.spectrumData, retVal);
         }

         // Only a status of 0 from the framework publishes new levels.
         if (status == 0) {
            this.publishProgress(new Void[0]);
         }

         try {
            // 250 ms gives about four updates a second.
            Thread.sleep(250L);
         } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupt ends polling, which leads to onPostExecute.
            break;
         }
      }

      return null;
   }

   @Override
   protected final Object doInBackground(Object... params) {
      return this.pollSpectrumLoop();
   }

   @Override
   protected final void onPostExecute(Object result) {
      // After the loop stops, the view redraws once more and the running flag is cleared on the UI
      // thread.
      this.view.invalidate();
      this.view.taskRunning = false;
   }

   @Override
   protected final void onPreExecute() {
      this.view.taskRunning = true;
   }

   @Override
   protected final void onProgressUpdate(Object... progress) {
      this.view.barLevels = this.spectrumData;
      this.view.invalidate();
      super.onProgressUpdate(progress);
   }
}
