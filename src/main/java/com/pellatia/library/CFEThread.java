/*
 * Unless interrupted, makes one CFE run call on the shared command framework and then sleeps 20
 * ms.
 */
package com.pellatia.library;

final class CFEThread implements Runnable{
    
    public void run()
            {

                // Background is 10, so this gives 8; lower values are more favorable.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND - 2);

                if (Thread.interrupted() == false)
                {
                    try
                    {
                        AudioService.commandFramework.Pellatia_Command_CFERun();
                        Thread.sleep(20);

                    }
                    catch (InterruptedException e) {}

                }

            }

}
