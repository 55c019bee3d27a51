// Stand-in for the Google licence library (LVL): it always refuses. Only the members the app's
// callers use are here.
package com.android.vending.licensing;

/**
 * Receives the result of LicenseChecker.checkAccess. The stand-in checker only ever calls
 * dontAllow().
 */
public interface LicenseCheckerCallback {

    void allow();

    void dontAllow();

    /**
     * The codes enum is empty here, unlike LVL's.
     */
    void applicationError(ApplicationErrorCode errorCode);

    /** Error codes passed to applicationError. */
    public enum ApplicationErrorCode {
    }
}
