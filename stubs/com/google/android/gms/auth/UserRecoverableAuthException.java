package com.google.android.gms.auth;

import android.content.Intent;

/** Stand-in for Play services' UserRecoverableAuthException: a sign-in failure the user can mend through an Intent. */
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
