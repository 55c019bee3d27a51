/*
 * Reports playback position for the service's MediaPlayer. On each run, while the service is not
 * paused and a player exists, it sends the position as msg 33 to the UI, stores it in elapsedTime
 * and calls saveResumeTime. Past 20000, with the library loaded, it also calls onPlayerReady.
 */
package com.pellatia.library;

import android.os.Bundle;
import android.os.Message;

import com.pellatia.utils.CCommandFramework;

final class UpdateTimeTask implements Runnable {

    private AudioService service;

    public UpdateTimeTask(AudioService ref) {
        this.service = ref;
    }

    @Override
    public final void run() {

        if (!this.service.paused) {

            if (this.service.mediaPlayer != null) {

                Bundle bundle = new Bundle();
                Message message = new Message();
                bundle.putInt("msg", 33);
                // The position is read separately for the message and for elapsedTime, so the two
                // may differ slightly.
                bundle.putInt("elapseTime", this.service.mediaPlayer.getCurrentPosition());
                this.service.elapsedTime = this.service.mediaPlayer.getCurrentPosition();
                this.service.saveResumeTime();
                message.setData(bundle);
                this.service.sendMessageToUI(message);
                // The threshold uses a fresh position reading, so 20001 qualifies and 20000 does
                // not.
                if (this.service.mediaPlayer != null
                        && this.service.mediaPlayer.getCurrentPosition() > 20000
                        && CCommandFramework.isLibraryLoaded) {

                    this.service.onPlayerReady(this.service.mediaPlayer);

                }
            }

        }
    }
}
