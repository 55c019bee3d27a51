/*
 * Sets thread priority 8, makes one Pellatia_Command_CFERun call unless interrupted, then sleeps
 * 20 ms; Thread.interrupted clears the flag it checks.
 */
package com.pellatia.library;

final class CfRunnable implements Runnable
{
	public void run()
	{
		android.os.Process.setThreadPriority(8);

		if (!Thread.interrupted())
		{
			try
			{
				TabbedLibraryUI.cf.Pellatia_Command_CFERun();
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
