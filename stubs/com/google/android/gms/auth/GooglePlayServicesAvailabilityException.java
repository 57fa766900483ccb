// Stand-in for Play services auth's GooglePlayServicesAvailabilityException: Play services is
// missing or out of date. google-api-client-android wraps it in
// GooglePlayServicesAvailabilityIOException, whose getConnectionStatusCode() asks this class.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
