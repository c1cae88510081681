/*
 * Checks that a SocialWebView marks a service as logged in only when a page on that service's site
 * finishes loading while its login cookie is set. The test calls the view's WebViewClient
 * directly, reads the flag from default shared preferences under the service name, and counts the
 * events StandInServer receives after clearing them.
 */
package com.veldaren.rocketl.customcontent.social;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The social web view: a finished page of a service with its login cookie marks it logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialWebViewTest {

    @Test
    public void aLoginCookieStoresTheFlagAndTracksTheLoginOnce() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StandInServer server = StandInServer.startFor(activity);
        server.clearEvents();
        SocialWebView view = new SocialWebView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // another site's page, even with a cookie, keeps no flag
        CookieManager.getInstance().setCookie("https://example.com", "id=1");
        client.onPageFinished(view, "https://example.com/");
        // An unknown site must not store a flag under a null service name.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getAll().containsKey(null));
        // A twitter page without the auth cookie leaves the twitter flag unset, which reads as
        // false by default.
        client.onPageFinished(view, "https://twitter.com/login");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("twitter", false));

        CookieManager.getInstance().setCookie("https://twitter.com", "auth_token=abc123");
        // Two pages finish with the cookie set, so the second load checks that the login is
        // tracked once, not once per page.
        client.onPageFinished(view, "https://twitter.com/home");
        client.onPageFinished(view, "https://twitter.com/explore");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("twitter", false));
        // Tracking arrives asynchronously: poll up to 5 s for the first event, then wait 200 ms
        // more so a duplicate could arrive before counting.
        long end = System.currentTimeMillis() + 5000;
        while (server.events("social_twitter_logged_in").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertEquals(1, server.events("social_twitter_logged_in").size());
        assertTrue(server.events("social_null_logged_in").isEmpty());
    }
}
