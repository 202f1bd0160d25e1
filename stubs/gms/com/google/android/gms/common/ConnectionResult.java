// Stand-in for Google Play services (not served from Maven Central): the result of a failed
// connection, with the error code a device without Play services reports.
package com.google.android.gms.common;

/**
 * Play services defines more codes here, SUCCESS among them.
 */
public class ConnectionResult {
    /** Google Play services are missing on this device. */
    public static final int SERVICE_MISSING = 1;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
