package com.veldaren.rocketl.customcontent.email;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.preference.PreferenceManager;

import standin.GmailStandIn;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Shared set-up of the mail tests: the stand-in server with a fresh mailbox, a signed-in account. */
final class MailTests {

    static final String ACCOUNT = "me@example.com";

    private MailTests() {
    }

    /** Starts the stand-in server, reseeds its mailbox and adds the Google account. */
    static GmailStandIn mailbox(Application app) throws Exception {
        StandInServer.startFor(app);
        GmailStandIn.get().reset();
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        return GmailStandIn.get();
    }

    /** GET_ACCOUNTS granted and the account chosen earlier. */
    static void signIn(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("accountName", ACCOUNT).commit();
    }
}
