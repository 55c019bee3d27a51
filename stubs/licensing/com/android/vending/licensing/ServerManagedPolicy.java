// Stand-in for the Google licence library (LVL): it always refuses. Only the members the app's
// callers use are here.
package com.android.vending.licensing;

import android.content.Context;

/** Policy handed to LicenseChecker; the stand-in keeps no state. */
public class ServerManagedPolicy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
