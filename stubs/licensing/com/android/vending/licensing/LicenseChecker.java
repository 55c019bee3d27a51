// Stand-in for the Google licence library (LVL): it always refuses. Only the members the app's
// callers use are here.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Answers every checkAccess with dontAllow(), posted to the main thread as the callers show
 * dialogs from the callback. No licence server is contacted and no response is ever held.
 */
public class LicenseChecker {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int nonce;

    /**
     * Ignores all arguments; LVL's constructor decodes the public key and throws on an invalid
     * one.
     */
    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void setNonce(int nonce) {
        this.nonce = nonce;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow();
            }
        });
    }

    /** The response fields below exist only after an allowed check, which never happens here. */
    public int getResponseCode() {
        return -1;
    }

    public String getSignedData() {
        return null;
    }

    public int getNonce() {
        return nonce;
    }

    public byte[] getSignature() {
        return null;
    }

    public synchronized void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
