// Stand-in for Google Play services (not served from Maven Central): the Google+ client answers
// as on a device without Play services, so a connection attempt fails with SERVICE_MISSING.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient implements GooglePlayServicesClient {
    private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mReportMissing = new Runnable() {
        public void run() {
            mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        }
    };

    /** The callbacks are never called: without Play services there is no connection to report. */
    public PlusClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        // Context and callbacks are ignored; Play services uses both to connect.
        mFailedListener = failedListener;
    }

    /** The outcome is reported on the main thread after connect returns. */
    public void connect() {
        mHandler.removeCallbacks(mReportMissing);
        // Play services would connect; this only queues one SERVICE_MISSING report.
        mHandler.post(mReportMissing);
    }

    /** A pending report is dropped; the client was never connected, so onDisconnected is not due. */
    public void disconnect() {
        mHandler.removeCallbacks(mReportMissing);
    }

    /** Without Play services the client never connects. */
    public boolean isConnected() {
        return false;
    }
}
