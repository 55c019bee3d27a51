/*
 * Raises the thread to Android's audio priority, calls Pellatia_Command_AudioRun once unless
 * already interrupted, then sleeps 10 ms and returns.
 */
package com.pellatia.library;

final class AudioEngineRunnable implements Runnable
{
	public void run()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

		if (!Thread.interrupted())
		{
			try
			{
				TabbedLibraryUI.cf.Pellatia_Command_AudioRun();
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
