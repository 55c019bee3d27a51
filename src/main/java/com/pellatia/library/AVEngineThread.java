/*
 * Raises the thread priority slightly, then, unless interrupted, makes one AV run call on the
 * shared command framework and sleeps 10 ms.
 */
package com.pellatia.library;

final class AVEngineThread implements Runnable
{
	public void run()
	{
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

				if (Thread.interrupted() == false)
				{
					try
					{
						AudioService.commandFramework.Pellatia_Command_AVRun();
						Thread.sleep(10);

					}
					catch (InterruptedException e)
					{
					}

				}

			}
}
