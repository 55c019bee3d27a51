/*
 * Sets thread priority 9, makes one Pellatia_Command_UIERun call unless the interrupt flag was
 * set, then sleeps 20 ms.
 */
package com.pellatia.library;

// Engine Runnable Classes
final class UieRunnable implements Runnable
{
	public void run()
	{
		android.os.Process.setThreadPriority(9);

		if (!Thread.interrupted())
		{
			try
			{
				TabbedLibraryUI.cf.Pellatia_Command_UIERun();
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
