/*
 * Starts the audio service off the UI thread and waits until it runs. It then either checks the
 * license or skips the check, and prepares the framework or scan. It returns lastPlayMode to
 * onPostExecute, where 1 binds the service and sets the decoding mode, -1 opens dialog 0, and any
 * other value finishes the activity. Access is decided through the shared activity.volumeLevel,
 * which LicenseCallback sets, and through the static OpenWith.licenseOk. The success field carries
 * a failed start from the worker thread to onPostExecute.
 */
package com.pellatia.playerui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.pellatia.library.AudioService;
import com.pellatia.utils.CCommandFramework;
import com.pellatia.utils.CTrackInfo;

final class ServiceStartTask extends AsyncTask<Object, Object, Object> {
	private Context context;
	OpenWith activity;
	/**
	 * Set to false only when err is nonzero. onPostExecute reads it after doInBackground returns.
	 */
	private boolean success = true;
	
	private ServiceStartTask(OpenWith a) {
		activity = a;
	}
	
	ServiceStartTask(OpenWith a, byte i) {
		this(a);
	}

	private Integer startPlaybackService(Context... theContext) {
		CTrackInfo.noOp();
		// err starts at -1, so a denied license also counts as a failure. Denial (volumeLevel 1)
		// gives lastPlayMode -1 with err -1, so the service is stopped, success is false and
		// dialog 0 is shown.
		int err = -1;
		Thread.currentThread().setName("ServiceStart AsyncTask");
		context = theContext[0];
		Intent intent = new Intent(theContext[0], com.pellatia.library.AudioService.class);
		intent.putExtra("ValidStart", true);
		activity.startService(intent);
		// Polls every 50 ms until the service reports running, with no time limit.
		while (!com.pellatia.library.AudioService.isServiceRunning()) {
			try {
				Thread.sleep(50);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}
		// 0 means undecided: the wait loop below keeps polling until the callback writes 1 or 2.
		activity.volumeLevel = 0;
		if (CCommandFramework.isBetaVersion) { // License check skipped
			CTrackInfo.noOp();
			activity.volumeLevel = 2;
		} else {
			// Waits, checking once a second, until OpenWith.licenseOk becomes true elsewhere.
			while (OpenWith.licenseOk == false) {
				try {
					Thread.sleep(1000);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Only a lastTrackId of 1 runs the license check; any other value grants access
			// directly.
			if (activity.lastTrackId == 1) {
				activity.volumeLevel = 0;
				publishProgress(1);
				CTrackInfo.noOp();
				// Library for check the License
				String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
				new StringBuilder("TabbedUI, onCreate g0t Device Id=").append(deviceId);
				CTrackInfo.noOp();
				// The callback is created before the checker so that its result can change
				// volumeLevel, which the loop below waits on.
				activity.licenseCheckerCallback = new LicenseCallback(activity, (byte) 0);
				activity.licenseChecker = new com.android.vending.licensing.LicenseChecker(theContext[0],
						new com.android.vending.licensing.ServerManagedPolicy(theContext[0],
								new AESObfuscator(OpenWith.keyBytes, activity
										.getPackageName(), deviceId)),
						/* Public licensing key used to verify server responses. */
						"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAg5jrrCGbaHiRzCzjxLKZXsPL3DAV+d4CNCks86mdjt/8N2y/JoHXgUZRys8z4hGOBLF/BbR2ZmvR4jeE7YXh/Xxylh3FNrDvRIWxNHniS6irUjhiR2v9p59CHHFX1ixIqP4hw419ATvMDyg0lxclX0mcnDhNESNUifXa3WFzXXiPk0eDBOrKDKDlKOz0asOmLGmHu5RezKLIpM06d51aOLEuAfYkLLOlvWjIgjEi2NEnMA5YaR1CMtWKtQx9bn8i9Uo6FuNSGpdwKheyg0Y4FPH4FHhwZh80aPe2/laRMRvio3HGTIvfuCu4Br9uXqFK4wxMrbVjTMJoymElbGkvqwIDAQAB");
				// The nonce for the license request comes from the native layer.
				int nonce = activity.commandFramework.PSec_GetNonce();
				// The nonce from the native layer is set on the checker before the check starts,
				// and is later passed back to PSec_Rst.
				activity.licenseChecker.setNonce(nonce);
				CTrackInfo.noOp();
				/* Initiate the DRM License check */
				OpenWith.startLicenseCheck(activity);
				// Let's wait for volume Level change inside the Callback.
				CTrackInfo.noOp();
				while (activity.volumeLevel == 0) {
					try {
						CTrackInfo.noOp();
						Thread.sleep(1000);
					} catch (final InterruptedException e) {
						e.printStackTrace();
					}
				}
				CTrackInfo.noOp();
				// On approval, the checker's response code, signed data, nonce and signature are
				// handed to the native layer.
				if (activity.volumeLevel == 2) {
					CTrackInfo.noOp();
					activity.commandFramework.PSec_Rst(
							activity.licenseChecker.getResponseCode(),
							activity.licenseChecker.getSignedData(),
							activity.licenseChecker.getNonce(),
							activity.licenseChecker.getSignature());
				} else
					CTrackInfo.noOp();
			} else {
				activity.volumeLevel = 2;
			}
		}
		activity.lastPlayMode = 2;
		if (activity.volumeLevel == 2) {
			// Without a CurrentTrackPath extra, the framework is initialised and a scan supplies
			// err. With the extra, err is 0.
			if (activity.getIntent().getStringExtra("CurrentTrackPath") == null) { // Normal playback
				CTrackInfo.noOp();
				/* Should not be called until license check results pass. */
				activity.commandFramework = AudioService.initFramework(theContext[0]);
				err = AudioService.scanSingleFile(theContext[0]);
			} else {
				AudioService.getPrimaryLabel();
				err = 0;
			}
			activity.lastPlayMode = 1;
		} else /* Failed Access */
			activity.lastPlayMode = -1;
		// Native threads are started whenever the engine is not alive, whether or not access was
		// granted.
		if (AudioService.isEngineAlive() == false) {
			com.pellatia.library.AudioService.startNativeThreads();
		}
		new StringBuilder("ServiceStartTask, doInBG, Complete, scanover=")
				.append(activity.lastPlayMode);
		CTrackInfo.noOp();
		// Any nonzero err stops the service, waits in 50 ms steps until it has stopped, and
		// records the failure in success.
		if (err != 0) {
			Intent intent2 = new Intent(context, com.pellatia.library.AudioService.class);
			activity.stopService(intent2);
			while (com.pellatia.library.AudioService.isServiceRunning()) {
				try {
					Thread.sleep(50);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
			success = false;
		}
		return activity.lastPlayMode;
	}

	@Override
	protected final Object doInBackground(Object... p) {
		// The parameter array must itself be a Context[], because the cast applies to the array
		// and not to its elements. Only the first element is used.
		return startPlaybackService((Context[]) p);
	}

	@Override
	protected final void onPostExecute(Object result) {
		Object obj = (Object) result;
		int resultStatus = ((Integer) obj).intValue();
		// Resume playback we have scanned and are ready to proceed.
		if (resultStatus == 1) {
			CTrackInfo.noOp();
			// The service is bound only if it is still running. The reply messenger travels in the
			// bind intent, and bindService's result becomes serviceBound.
			if (com.pellatia.library.AudioService.isServiceRunning()) {
				CTrackInfo.noOp();
				// Establish a connection with the service.
				final Intent intent = new Intent(activity.getApplicationContext(), com.pellatia.library.AudioService.class);
				intent.putExtra("MessengerObj", activity.replyMessenger);
				activity.serviceBound = activity.bindService(intent, activity.serviceConnection, Context.BIND_AUTO_CREATE);
				CTrackInfo.noOp();
				CTrackInfo.noOp();
				int codecType;
				// The codec preference defaults to true, which selects mode 100; false selects
				// 101.
				if (activity.prefs.getBoolean("prefKeyCodecOption", true)) {
					codecType = 100;
				} else {
					codecType = 101;
				}
				activity.commandFramework.Pellatia_Command_SetDecodingMode(codecType);
				CTrackInfo.noOp();
			} else {
				CTrackInfo.noOp();
				// A stopped service with success false means the start failed. The format error
				// dialog is posted on the UI thread of the context, which must be an Activity.
				if (success == false) {
					Activity re = (Activity) context;
					re.runOnUiThread(new FormatErrorDialog(this));
				}

				CTrackInfo.noOp();
			}
		} else {
			CTrackInfo.noOp();
			if (resultStatus == -1) {
				activity.showDialog(0);
			} else {
				activity.finish();
			}
		}
	}

	@Override
	protected final void onPreExecute() {
	}

	@Override
	protected final void onProgressUpdate(Object... p) {
	}
}
