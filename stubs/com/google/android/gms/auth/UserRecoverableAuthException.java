// Stand-in for Play services auth's UserRecoverableAuthException: an auth failure the user can fix
// by starting getIntent(). google-api-client-android wraps it in UserRecoverableAuthIOException.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** A copy of the intent that lets the user fix the problem, or null. */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
