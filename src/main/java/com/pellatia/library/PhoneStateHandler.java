/*
 * Pauses playback when a call rings or is answered, and resumes it after the call only on the
 * MediaPlayer path. The codec preference chooses between pausing the native command framework and
 * pausing the service's MediaPlayer. The service's callState and playingBeforeCall fields carry
 * state between callbacks, so going idle resumes only after a ringing or off-hook state was seen.
 */
package com.pellatia.library;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

final class PhoneStateHandler extends PhoneStateListener
{
	private AudioService audioService;

	PhoneStateHandler(AudioService audioService)
	{
		this.audioService = audioService;
	}

	@Override
	public void onCallStateChanged(int state,String incomingNumber)
	{
		boolean codecOption = audioService.prefs.getBoolean("prefKeyCodecOption", true );
		// prefKeyCodecOption true, the default, gives 100 and routes pauses to the command
		// framework; false gives 101 and uses the MediaPlayer.
		int codecType = codecOption ? 100 : 101;
		switch( state )
		{
			case TelephonyManager.CALL_STATE_RINGING :
				audioService.callState = "Ringing";
				// Ringing reads the Playstate key while off-hook reads IsPlaybackOn; an off-hook
				// after ringing overwrites the earlier value.
				audioService.playingBeforeCall = audioService.prefs.getBoolean("Playstate", false);
				if( codecType == 100 )
				{
					if(AudioService.commandFramework != null)
					{
						AudioService.commandFramework.Pellatia_Command_Pause();
					}
				}
				else
				{
					if( audioService.mediaPlayer != null )
					{
						audioService.mediaPlayer.pause();
					}
				}
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK :
				audioService.callState = "Off Hook";
				audioService.playingBeforeCall = audioService.prefs.getBoolean("IsPlaybackOn", false);
				if( codecType == 100 )
				{
					if(AudioService.commandFramework != null)
					{
						AudioService.commandFramework.Pellatia_Command_Pause();
					}
				}
				else
				{
					if( audioService.mediaPlayer != null )
					{
						audioService.mediaPlayer.pause();
					}
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE :
				// resume the media player if it was playing before the call
				if( ( audioService.callState == "Ringing" || audioService.callState == "Off Hook" )
						&& audioService.playingBeforeCall
						&& codecType != 100
						&& audioService.mediaPlayer != null )
				{
					// With codec type 100, nothing is restarted here after the call ends.
					audioService.mediaPlayer.start();
				}
				audioService.callState = "Idle";
				break;
			default :
				break;
		}

	}
}
