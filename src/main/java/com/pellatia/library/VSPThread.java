/*
 * Unless interrupted, makes one VSP run call on the shared command framework and then sleeps 10
 * ms.
 */
package com.pellatia.library;

final class VSPThread implements Runnable
{

    public void run()
    {
                // Audio -16 plus more-favorable -1 gives -17, one step above the standard audio
                // priority.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

                if (Thread.interrupted() == false)
                {
                    try
                    {
                        AudioService.commandFramework.Pellatia_Command_VSPRun();
                        Thread.sleep(10);

                    }
                    catch (InterruptedException e)
                    {
                    }

                }

            }
}
