/*
 * Dispatches control messages to an AudioService by msg.what. Playback commands carry a track id
 * or value in arg1 and a mode in arg2, client registration uses replyTo, and track or playlist
 * details arrive in the data Bundle. The no-argument Handler constructor binds it to the Looper of
 * the creating thread, so every case runs there. Codes with no case go to Handler.handleMessage,
 * which does nothing, and code 16 is taken and ignored.
 */
package com.pellatia.library;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

final class ServiceHandler extends Handler {

    private AudioService service;

    ServiceHandler(AudioService ref) {
        this.service = ref;
    }

    public final void handleMessage(Message msg) {
        int step;
        switch (msg.what) {

            case 10: {
                // trackId is stored first so the service field matches the track being started.
                this.service.trackId = msg.arg1;
                this.service.startPlayback(this.service.trackId);
                break;
            }
            case 11: {
                this.service.pausePlayer();
                break;
            }
            case 12: {
                this.service.stopPlayback(msg.arg1);
                break;
            }
            case 13: {
                this.service.seekPlayer(msg.arg1);
                break;
            }
            case 14: {
                // The update timer starts before the player is resumed.
                this.service.startUpdateTimer();
                this.service.startPlayer();
                break;
            }
            case 15: {
                step = msg.arg1;
                int mode = msg.arg2;
                // For mode 1, stopPlayback is called with 0 first. The update timer is always
                // stopped before changeTrack.
                if (mode == 1) {

                    this.service.stopPlayback(0);

                }
                // The static timer state is cleared in full (stopped, positionUpdater nulled,
                // updaterRunning false) before changeTrack runs.
                AudioService.stopUpdateTimer();
                AudioService.positionUpdater = null;
                AudioService.updaterRunning = false;
                this.service.changeTrack(step, mode);
                break;
            }
            case 16: {
                break;
            }
            case 17: {
                this.service.uiVisible = msg.arg1;
                break;
            }
            case 1: {
                // Only one client is accepted. The first one is added, a what-4 message goes to
                // the UI, and the update timer starts. Any later registrant gets what 5 back and
                // is not added, and a RemoteException on that reply is ignored.
                if (this.service.clients.size() == 0) {

                    this.service.clients.add(msg.replyTo);
                    Message fgMessage = Message.obtain(null, 4);
                    this.service.sendMessageToUI(fgMessage);
                    this.service.startUpdateTimer();
                    break;

                }
                Message message = Message.obtain(null, 5);
                try {

                    msg.replyTo.send(message);

                } catch (RemoteException e) {

                }
                break;
            }
            case 2: {
                this.service.clients.remove(msg.replyTo);
                break;
            }
            case 3: {
                // Type 3 updates the current track, playlist and path from the Bundle, then posts
                // the notification. Bundle.getInt gives 0 and getString gives null for missing
                // keys.
                this.service.trackId = msg.getData().getInt("lptTrackId");
                this.service.playlistId = msg.getData().getInt("PlayListId");
                this.service.playlistName = msg.getData().getString("PlayListName");
                this.service.currentTrackPath = msg.getData().getString("CurrentTrackPath");
                this.service.sendNotification();
                break;
            }
            case 6: {
                this.service.hideNotification();
                break;
            }
            case 18: {
                this.service.trackId = msg.getData().getInt("lptTrackId");
                this.service.playlistId = msg.getData().getInt("PlayListId");
                this.service.playlistName = msg.getData().getString("PlayListName");
                // Type 18 also saves the playlist id and name. commit() writes synchronously on
                // this handler's thread.
                SharedPreferences.Editor editor = this.service.prefs.edit();
                editor.putInt("PlayListId", msg.getData().getInt("PlayListId"));
                editor.putString("PlayListName", msg.getData().getString("PlayListName"));
                editor.commit();
                break;
            }
            default: {
                super.handleMessage(msg);
            }
        }
    }

}
