/*
 * Runs on its own thread for an AudioService and turns each polled update into a Bundle. The
 * Bundle's "msg" value equals the update type, and it carries one payload key. The framework lives
 * in the static AudioService.commandFramework and is created here if it is missing. Every Bundle
 * goes on two separate Message objects, one for the service handler and one for sendMessageToUI,
 * since one Message cannot be queued twice.
 */
package com.pellatia.library;

import android.os.Bundle;
import android.os.Message;
import android.os.Process;

import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.VolumeDbUtil;

/**
 * Background loop that polls the command framework. Each update is forwarded to the service
 * handler and through sendMessageToUI. The loop ends when the thread is interrupted or a poll fails.
 */
final class PollingRunnable implements Runnable {

    private AudioService service;

    PollingRunnable(AudioService ref) {
        this.service = ref;
    }

    public final void run() {

        // Background priority is below normal, so polling yields to the UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // One-element arrays act as out parameters, which the poll call fills with the update type
        // and its single data value.
        int[] outType = new int[1];
        int[] outData = new int[1];
        // Thread.interrupted() clears the flag as it reads it, so the loop ends at the next check
        // after an interrupt.
        while (!Thread.interrupted()) {

            // When the shared framework is missing it is created here. A null result stops the
            // service and ends the loop instead of polling with no framework.
            if (AudioService.commandFramework == null) {

                AudioService.commandFramework = AudioService.initFramework(this.service);
                if (AudioService.commandFramework == null) {

                    this.service.stopSelf();
                    break;

                }
            }
            int status = AudioService.commandFramework.Pellatia_Command_PollUpdates(outType, outData);
            // Any nonzero status ends the loop without stopping the service or sending a message.
            if (status != 0) {

                break;

            }
            Bundle bundle = new Bundle();
            Message fgMessage = new Message();
            Message bgMessage = new Message();
            // Type 1 carries the elapsed time; besides forwarding it, this branch samples the
            // service volume in dB. Types outside 0 to 6 send nothing, and the loop polls again.
            if (outType[0] == 1) {

                bundle.putInt("msg", 1);
                bundle.putInt("elapseTime", outData[0]);
                fgMessage.setData(bundle);
                this.service.handler.sendMessage(fgMessage);
                bgMessage.setData(bundle);
                this.service.sendMessageToUI(bgMessage);
                this.service.volume = VolumeDbUtil.getVolumeDb(this.service);
                if (this.service.volume != this.service.lastVolume) {

                    this.service.lastVolume = this.service.volume;
                }
                // Once elapsed time passes 20000 and the library is loaded, each type-1 update
                // also sends msg 2 with the beta flag. For example, 20001 triggers it and 20000
                // does not. A new Bundle is used so the one already attached to queued messages is
                // not changed.
                if (outData[0] > 20000 && CCommandFramework.isLibraryLoaded) {

                    Message fgMsg = new Message();
                    Message bgMsg = new Message();
                    bundle = new Bundle();
                    bundle.clear();
                    bundle.putInt("msg", 2);
                    bundle.putBoolean("beta", CCommandFramework.isBetaVersion);
                    fgMsg.setData(bundle);
                    this.service.handler.sendMessage(fgMsg);
                    bgMsg.setData(bundle);
                    this.service.sendMessageToUI(bgMsg);

                }
                continue;

            } else if (outType[0] == 4) {

                // For type 4 the album art path is looked up by the service's current trackId, not
                // by outData, with "" as the default.
                String albumArtPath = AudioService.commandFramework.Pellatia_Command_GetTrackInfo(this.service.trackId, 7, "");
                bundle.putInt("msg", 4);
                bundle.putString("aapath", albumArtPath);
                fgMessage.setData(bundle);
                this.service.handler.sendMessage(fgMessage);
                bgMessage.setData(bundle);
                this.service.sendMessageToUI(bgMessage);
                continue;

            } else if (outType[0] == 3) {

                bundle.putInt("msg", 3);
                // Type 3 carries a track id under "lptTrackId"; types 6 and 2 both put their data
                // under "nextTrackId".
                bundle.putInt("lptTrackId", outData[0]);
                fgMessage.setData(bundle);
                this.service.handler.sendMessage(fgMessage);
                bgMessage.setData(bundle);
                this.service.sendMessageToUI(bgMessage);
                continue;

            } else if (outType[0] == 0) {

                bundle.putInt("msg", 0);
                bundle.putInt("ErrorCode", outData[0]);
                fgMessage.setData(bundle);
                bgMessage.setData(bundle);
                this.service.handler.sendMessage(fgMessage);
                this.service.sendMessageToUI(bgMessage);
                continue;

            } else if (outType[0] == 6) {

                bundle.putInt("msg", 6);
                bundle.putInt("nextTrackId", outData[0]);
                fgMessage.setData(bundle);
                bgMessage.setData(bundle);
                this.service.handler.sendMessage(fgMessage);
                this.service.sendMessageToUI(bgMessage);
                continue;

            } else if (outType[0] == 2) {

                // msg 2 is sent from two places, here with "nextTrackId" and in the type-1 branch
                // with "beta", so receivers must tell them apart by key.
                bundle.putInt("msg", 2);
                bundle.putInt("nextTrackId", outData[0]);
                fgMessage.setData(bundle);
                this.service.handler.sendMessage(fgMessage);
                bgMessage.setData(bundle);
                this.service.sendMessageToUI(bgMessage);
                continue;

            } else if (outType[0] == 5) {

                bundle.putInt("msg", 5);
                // Type 5 forwards its data as "msgStatus" and then falls to the next loop pass.
                bundle.putInt("msgStatus", outData[0]);
                fgMessage.setData(bundle);
                this.service.handler.sendMessage(fgMessage);
                bgMessage.setData(bundle);
                this.service.sendMessageToUI(bgMessage);

            }
        }

    }

}
