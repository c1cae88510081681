package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase's app object: the default app exists once initialised for an app that
 * ships a {@code google_app_id} string, as the real one does when the app is configured.
 */
public class FirebaseApp {

    private static final List<FirebaseApp> apps = new ArrayList<>();

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** The apps of this process; the default one is made on first use when configured. */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        initializeApp(context);
        return new ArrayList<>(apps);
    }

    /** Makes the default app when the app ships a google_app_id; null otherwise. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (!apps.isEmpty() && apps.get(0).applicationContext == app) {
            return apps.get(0);
        }
        apps.clear();
        if (app.getResources().getIdentifier("google_app_id", "string", app.getPackageName()) == 0) {
            return null;
        }
        FirebaseApp firebaseApp = new FirebaseApp(app);
        apps.add(firebaseApp);
        return firebaseApp;
    }

    /** The default app. */
    public static synchronized FirebaseApp getInstance() {
        if (apps.isEmpty()) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return apps.get(0);
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
