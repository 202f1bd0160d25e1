// Stand-in for Google Play services (not served from Maven Central): a client of the services
// and the callbacks its connection reports to.
package com.google.android.gms.common;

public interface GooglePlayServicesClient {
    void connect();

    void disconnect();

    public interface ConnectionCallbacks {
        /**
         * Play services' onConnected takes a Bundle hint.
         */
        void onConnected();

        void onDisconnected();
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
