package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Play services' GoogleAuthUtil (called by google-api-client-android's
 * GoogleAccountCredential): a plain sign-in that hands out a token for the chosen account.
 */
public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /** The token is "standin-" + account name: every account signs in, whatever the scope. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        return "standin-" + accountName;
    }

    /** Tokens here never expire, so there is nothing to drop. */
    public static void invalidateToken(Context context, String token) {
    }
}
