/*
 * Starts the audio service, waits for it, settles the licence, then loads the library, all off the
 * UI thread. unusedIndex holds the licence result shared with the dialog listeners: 0 pending, 2
 * allowed, any other value refused. pendingCount, polled by InitTask, goes to 2 during loading,
 * then 1 on success or -1 on refusal, and that value is returned. onPostExecute binds to the
 * service only for 1 and finishes the activity otherwise.
 */
package com.pellatia.playerui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.ServerManagedPolicy;
import com.pellatia.library.AudioService;
import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.CTrackInfo;

final class LoadTask extends AsyncTask<Object, Object, Object> {
	private PlayerUI playerUI;

	LoadTask(PlayerUI playerui) {
		playerUI = playerui;
	}

	/**
	 * The byte argument is ignored.
	 */
	LoadTask(PlayerUI playerui, byte byte0) {
		this(playerui);
	}

	private Integer initServiceAndLicense(Context acontext[]) {
		CTrackInfo.noOp();
		Thread.currentThread().setName("ServiceStart AsyncTask");
		Intent intent1 = new Intent(acontext[0], com.pellatia.library.AudioService.class);
		intent1.putExtra("ValidStart", true);
		playerUI.startService(intent1);

		// Busy-waits in 50 ms steps until the service reports running; there is no timeout, so a
		// service that never starts keeps this task running.
		while (!AudioService.isServiceRunning())
			try {
				Thread.sleep(50L);
			} catch (InterruptedException interruptedexception) {
				interruptedexception.printStackTrace();
			}

		playerUI.unusedIndex = 0;
		// Licence validation
		if (!CCommandFramework.isBetaVersion) {
			playerUI.unusedIndex = 0;
			publishProgress(new Integer[] { Integer.valueOf(1) });
			CTrackInfo.noOp();

			String androidId = Settings.Secure.getString(playerUI.getContentResolver(),
					"android_id");
			(new StringBuilder("TabbedUI, onCreate g0t Device Id=")).append(androidId);
			CTrackInfo.noOp();
			playerUI.licenseCallback = new LicenseCallback2(playerUI, (byte)0);
			playerUI.licenseChecker = new LicenseChecker(acontext[0], new ServerManagedPolicy(acontext[0], new AESObfuscator(
					PlayerUI.licenseSalt, playerUI.getPackageName(), androidId)),
					"YOUR_BASE64_LICENSE_PUBLIC_KEY");
			CTrackInfo.noOp();
			PlayerUI.startLicenseCheck(playerUI);
			CTrackInfo.noOp();
			// Wait until the licence callback has reported a result
			do{
				if (playerUI.unusedIndex != 0) {
					CTrackInfo.noOp();
					break;
				}
				try {
					CTrackInfo.noOp();
					Thread.sleep(1000L);
				} catch (InterruptedException interruptedexception1) {
					interruptedexception1.printStackTrace();
				}
			}while (true);
		
		}else{
		CTrackInfo.noOp();
		// Beta builds skip the licence check and count as allowed.
		playerUI.unusedIndex = 2;
		}
		// Licence validation end
		playerUI.pendingCount = 2;
		if (playerUI.unusedIndex == 2) {
			CTrackInfo.noOp();
			playerUI.player = AudioService.initFramework(acontext[0]);
			AudioService.rescanLibrary(acontext[0]);
			CTrackInfo.noOp();
			playerUI.libraryChanged = AudioService.checkDeletedTracks(acontext[0]);
			(new StringBuilder(
					"ServiceStartTask, doInBG, after Checkdeletedtrack, deletedTrack="))
					.append(playerUI.libraryChanged);
			CTrackInfo.noOp();
			playerUI.pendingCount = 1;
		} else {
			playerUI.pendingCount = -1;
		}
		// The native threads are started in either branch if the engine is not alive.
		if (!AudioService.isEngineAlive())
			AudioService.startNativeThreads();
		(new StringBuilder("ServiceStartTask, doInBG, Complete, scanover="))
				.append(playerUI.pendingCount);
		CTrackInfo.noOp();
		return Integer.valueOf(playerUI.pendingCount);
	}

	@Override
	protected final Object doInBackground(Object... aobj) {
		Integer integer = initServiceAndLicense((Context[]) aobj);
		return integer;
	}

	@Override
	protected final void onPostExecute(Object obj) {
		Integer integer = (Integer) obj;
		// Only result 1 keeps the activity: it binds with flag 1 (Context.BIND_AUTO_CREATE),
		// passing replyMessenger in the intent, then sets the decoding mode.
		if (integer.intValue() == 1) {
			CTrackInfo.noOp();
			if (AudioService.isServiceRunning()) {
				CTrackInfo.noOp();
				Intent intent = new Intent(playerUI.getApplicationContext(),
						com.pellatia.library.AudioService.class);
				intent.putExtra("MessengerObj", playerUI.replyMessenger);
				playerUI.serviceBound = playerUI.bindService(intent,
						playerUI.serviceConnection, 1);
				CTrackInfo.noOp();
				CTrackInfo.noOp();
				// Mode 100 when prefKeyCodecOption is true or unset, 101 when it is false.
				int mode = playerUI.prefs.getBoolean("prefKeyCodecOption", true) ? 100
						: 101;
				playerUI.player.Pellatia_Command_SetDecodingMode(mode);
				playerUI.updateEffectsStatus();
				CTrackInfo.noOp();
			} else {
				CTrackInfo.noOp();
				playerUI.finish();
				CTrackInfo.noOp();
			}
		} else {
			CTrackInfo.noOp();
			playerUI.finish();
		}
	}

	@Override
	protected final void onPreExecute() {
	}

	@Override
	protected final void onProgressUpdate(Object... aobj) {
	}
}
