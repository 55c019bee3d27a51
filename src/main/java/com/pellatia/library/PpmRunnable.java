/*
 * Sets thread priority -8, makes one Pellatia_Command_PPMRun call unless interrupted, then sleeps
 * 10 ms before returning.
 */
package com.pellatia.library;

final class PpmRunnable implements Runnable
{
	public void run()
	{
		android.os.Process.setThreadPriority(-8);

		if (!Thread.interrupted())
		{
			try
			{
				TabbedLibraryUI.cf.Pellatia_Command_PPMRun();
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
