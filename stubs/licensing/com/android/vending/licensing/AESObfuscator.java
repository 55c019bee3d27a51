// Stand-in for the Google licence library (LVL): it always refuses. Only the members the app's
// callers use are here.
package com.android.vending.licensing;

/** Obfuscator handed to ServerManagedPolicy; the stand-in stores and encrypts nothing. */
public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
