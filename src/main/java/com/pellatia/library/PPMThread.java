/*
 * Raises the thread one step above default priority and, unless interrupted, makes one PPM run
 * call on the shared command framework, then sleeps 10 ms.
 */
package com.pellatia.library;

final class PPMThread  implements Runnable
{

    public void run()
    {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

                if (Thread.interrupted() == false)
                {
                    try
                    {
                        AudioService.commandFramework.Pellatia_Command_PPMRun();
                        Thread.sleep(10);

                    }
                    catch (InterruptedException e)
                    {
                    }

                }

            }
}
