/*
 * Records the phone's call state on the audio player by writing a text label into its callState
 * field each time the telephony service reports a change.
 */
package com.pellatia.playerui;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

final class AudioCallStateListener extends PhoneStateListener
{
  private AudioMediaPlayer player;

  AudioCallStateListener(AudioMediaPlayer audioMediaPlayer)
  {
    this.player = audioMediaPlayer;
  }

  @Override
  public final void onCallStateChanged(int state, String incomingNumber)
  {
    switch (state)
    {
    case TelephonyManager.CALL_STATE_IDLE:
      this.player.callState = "Idle";
      break;
    case TelephonyManager.CALL_STATE_RINGING:
      this.player.callState = "Ringing";
      break;
    case TelephonyManager.CALL_STATE_OFFHOOK:
      this.player.callState = "Off Hook";
      break;
    // Any other state code leaves the last stored label unchanged.
    default:
      break;
    }
  }
}
