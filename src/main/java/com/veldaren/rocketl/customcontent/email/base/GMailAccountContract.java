package com.veldaren.rocketl.customcontent.email.base;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

/**
 * Contract between a screen that needs a Google account (the inbox page, the composer) and the
 * presenter that picks it and holds its credential.
 */
public interface GMailAccountContract {

    interface GMailAccountPresenter {

        void chooseAccount(boolean isActivityOnCreate);

        GoogleAccountCredential getCredentials();

        /** Returns true when the request code was one of the account requests. */
        boolean onActivityResult(int requestCode, int resultCode);

        void onAccountPermissionGranted();

        void setAccountName(String accountName);
    }

    interface GMailAccountView {

        void onAccountPicked(String accountName);

        void onAccountPermissionGranted();

        void onPlayServicesAvailable();

        void onAccountAuthorized();

        boolean hasAccountPermissions();

        void doRequestAccountPermission();

        void doShowAccountChooser();

        /** The account name the chooser returned. */
        String getAccountRequestResult();
    }
}
