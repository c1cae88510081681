/*
 * Ties a screen to one Google OAuth2 credential for Gmail and takes the user through permission
 * and account picking. chooseAccount asks the view whether the account permission is held, then
 * shows the chooser or requests the permission, and onAccountPermissionGranted enters
 * chooseAccount again. The view passes activity results to onActivityResult, which stores a picked
 * account in the credential and reports picks, consent and Play services results back to the view.
 * Callers share the credential through getCredentials, so an account set here is the one their
 * Gmail requests use.
 */
package com.veldaren.rocketl.customcontent.email.inbox;

import android.app.Activity;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.GmailScopes;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.customcontent.email.base.GMailAccountContract;

import java.util.Arrays;

/**
 * Holds the Google account credential of a screen and runs the account requests: GET_ACCOUNTS
 * (1003), the account chooser (1000), consent (1001) and Play services (1002).
 */
public class GMailAccountPresenterImpl implements GMailAccountContract.GMailAccountPresenter {

    /**
     * The credential asks for these scopes, so the user grants both reading and sending, and
     * adding a scope changes what consent covers.
     */
    private static final String[] SCOPES = {GmailScopes.GMAIL_READONLY, GmailScopes.GMAIL_SEND};

    private final GMailAccountContract.GMailAccountView mView;
    /**
     * One credential for the presenter's lifetime; setAccountName changes it in place, so every
     * holder of getCredentials sees the newly picked account.
     */
    private final GoogleAccountCredential mCredential;

    /** A credential with no view, whose account is selected by the caller. */
    public GMailAccountPresenterImpl() {
        // Leaves the view null and, through setAccountName(null), no account selected until a
        // caller sets one.
        this(null, null);
    }

    public GMailAccountPresenterImpl(GMailAccountContract.GMailAccountView view, String accountName) {
        mView = view;
        mCredential = GoogleAccountCredential.usingOAuth2(LauncherApp.application, Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
        // A null name here leaves the credential with no selected account.
        setAccountName(accountName);
    }

    /** Asks for GET_ACCOUNTS first, then shows the account chooser. */
    @Override
    public void chooseAccount(boolean isActivityOnCreate) {
        if (mView.hasAccountPermissions()) {
            mView.doShowAccountChooser();
        } else {
            mView.doRequestAccountPermission();
        }
    }

    @Override
    public GoogleAccountCredential getCredentials() {
        return mCredential;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode) {
        // The three codes it owns return true even when the user cancelled, so the caller knows
        // the result was handled; any other code returns false for another handler.
        switch (requestCode) {
            case 1000:
                if (resultCode == Activity.RESULT_OK) {
                    String accountName = mView.getAccountRequestResult();
                    // A successful chooser result can still carry no name; then nothing is stored
                    // and the view is not told.
                    if (accountName != null) {
                        setAccountName(accountName);
                        mView.onAccountPicked(accountName);
                    }
                }
                return true;
            case 1001:
                if (resultCode == Activity.RESULT_OK) {
                    mView.onAccountAuthorized();
                }
                return true;
            case 1002:
                if (resultCode == Activity.RESULT_OK) {
                    mView.onPlayServicesAvailable();
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onAccountPermissionGranted() {
        // The permission is now granted, so this call is expected to reach the chooser rather than
        // ask again.
        chooseAccount(false);
    }

    @Override
    public void setAccountName(String accountName) {
        mCredential.setSelectedAccountName(accountName);
    }
}
