/*
 * Writes a text label for each reported call state into the streaming video player's callState
 * field, in the same way as the audio player's listener.
 */
package com.pellatia.playerui;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

final class CallStateListener2 extends PhoneStateListener
{
  private StreamingVideoMediaPlayer player;

  CallStateListener2(StreamingVideoMediaPlayer streamingVideoMediaPlayer)
  {
    this.player = streamingVideoMediaPlayer;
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
    // Other state codes keep the previous label.
    default:
      break;
    }
  }
}
