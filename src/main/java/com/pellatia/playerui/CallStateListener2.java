package com.pellatia.playerui;

import android.telephony.PhoneStateListener;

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
    case 0:
      this.player.callState = "Idle";
      break;
    case 1:
      this.player.callState = "Ringing";
      break;
    case 2:
      this.player.callState = "Off Hook";
      break;
    default:
      break;
    }
  }
}
