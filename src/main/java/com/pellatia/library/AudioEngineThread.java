/*
 * Runs at Android's audio thread priority and, if not interrupted, makes a single audio run call
 * on the shared command framework, then sleeps 10 ms before returning.
 */
package com.pellatia.library;

final class AudioEngineThread implements Runnable
{

    public void run()
    {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

                if (Thread.interrupted() == false)
                {
                    try
                    {
                        AudioService.commandFramework.Pellatia_Command_AudioRun();
                        Thread.sleep(10);

                    }
                    catch (InterruptedException e)
                    {
                    }

                }

            }
}
