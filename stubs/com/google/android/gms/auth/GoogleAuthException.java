// Stand-in for Play services auth's GoogleAuthException, which google-api-client-android's
// GoogleAccountCredential catches and wraps. The stand-in GoogleAuthUtil never throws it.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
