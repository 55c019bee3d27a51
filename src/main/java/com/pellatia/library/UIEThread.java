/*
 * Unless interrupted, makes one UIE run call on the shared command framework and then sleeps 20
 * ms.
 */
package com.pellatia.library;

final class UIEThread implements Runnable{
    
    public void run()
            {
                // Background 10 plus more-favorable -1 gives 9, one step above background
                // priority.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);

                if (Thread.interrupted() == false)
                {
                    try
                    {
                        AudioService.commandFramework.Pellatia_Command_UIERun();
                        Thread.sleep(20);

                    }
                    catch (InterruptedException e) {}

                }

            }

}
