package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for Facebook's deferred app links (ad attribution, an ad service). No ad network is
 * asked: the deferred link of this install is the one last set with {@link #setDeferredTargetUri},
 * as the network would hand it after an ad click; with none set the answer is null.
 */
public class AppLinkData {

    private static Uri deferredTargetUri;

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    public static synchronized void setDeferredTargetUri(Uri uri) {
        deferredTargetUri = uri;
    }

    /** Answers on a background thread, as the real fetch does. */
    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler handler) {
        final Uri uri;
        synchronized (AppLinkData.class) {
            uri = deferredTargetUri;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.onDeferredAppLinkDataFetched(uri == null ? null : new AppLinkData(uri));
            }
        }, "AppLinkData").start();
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
