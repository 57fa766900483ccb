// Stand-in for Play services auth's GoogleAuthUtil, as google-api-client-android's
// GoogleAccountCredential calls it. There is no token service: the token only names the account,
// "standin:" + account name, which the stand-in YouTube server maps back to a user.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    /** As the real method, an empty or null account name throws IllegalArgumentException. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        // Context and scope are ignored, so any scope gets this token; Play services issues one
        // per requested scope.
        Account account = new Account(accountName, GOOGLE_ACCOUNT_TYPE);
        return "standin:" + account.name;
    }

    /** Tokens are not cached, so there is nothing to invalidate. */
    public static void invalidateToken(Context context, String token) {
    }
}
