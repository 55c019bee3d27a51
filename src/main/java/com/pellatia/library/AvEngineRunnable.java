/*
 * Sets the thread to Android's more-favorable priority, makes one Pellatia_Command_AVRun call,
 * sleeps 10 ms and returns; an interrupt during the sleep is swallowed.
 */
package com.pellatia.library;

final class AvEngineRunnable implements Runnable
{
	public void run()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

		if (!Thread.interrupted())
		{
			try
			{
				TabbedLibraryUI.cf.Pellatia_Command_AVRun();
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
