package com.veldaren.rocketl.di;

import android.content.Context;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.homedefault.HomeDefaultWorkspace;
import com.veldaren.rocketl.walkthrough.PromptFlowControllerImpl;

import dagger.internal.Preconditions;

/**
 * Builds MainLauncher's component on top of the app component. Nothing is scoped: every inject
 * fills the activity with new objects of its own.
 */
public final class MainLauncherComponentFactory {
    private static MainLauncherComponentFactory instance;

    private MainLauncherComponentFactory() {
    }

    public static synchronized MainLauncherComponentFactory getInstance() {
        if (instance == null) {
            instance = new MainLauncherComponentFactory();
        }
        return instance;
    }

    public MainLauncherComponent createActivityComponent(final AppComponent appComponent) {
        Preconditions.checkNotNull(appComponent);
        return new MainLauncherComponent() {
            @Override
            public void inject(MainLauncher instance) {
                Context context = Preconditions.checkNotNull(appComponent.getContext(), "Cannot return null from a non-@Nullable component method");
                instance.mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                // The player view belongs to the activity's window, so it takes the activity.
                instance.mUnityPlayer = new UnityPlayer(instance);
                instance.promptFlowController = new PromptFlowControllerImpl();
                instance.appEventsLogger = AppEventsLogger.newLogger(context);
                instance.homeDefaultWorkspace = new HomeDefaultWorkspace();
            }
        };
    }
}
