/*
 * Builds the notification panel over a plain activity that holds only the panel's layout, then
 * waits for the feed to fill once ads are loaded. It checks the feed's first and last items, the
 * ad card text, typed searches and the mic's voice-result flow. The boolean from onActivityResult
 * tells whether the panel took the result, and it takes the result only while its drawer is open.
 */
package com.veldaren.rocketl;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.veldaren.rocketl.browser.BrowserActivity;
import com.veldaren.rocketl.search.adapter.FeedAdMediated;
import com.veldaren.rocketl.search.adapter.FeedBuzz;
import com.xdev.messenger.plus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static com.veldaren.rocketl.FeedWaits.idle;
import static com.veldaren.rocketl.FeedWaits.loadAds;
import static com.veldaren.rocketl.FeedWaits.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The notification panel over its layout (the part the launcher layout includes): a news feed with
 * the panel's ad card, a search box and a mic whose result it takes while open.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationPanelTest {

    @Test
    public void panelShowsItsFeedAndSearchesTypedAndSpokenQueries() {
        Application app = RuntimeEnvironment.getApplication();
        // The server starts and the ads load first, so the feed's buzz item and ad item can fill.
        StandInServer.startFor(app);
        loadAds();
        // A bare activity holds the panel's layout, so the panel is checked apart from the
        // launcher.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.layout_notification_panel);
        final NotificationPanel panel = new NotificationPanel(activity);
        SlidingDrawer drawer = (SlidingDrawer) activity.findViewById(R.id.notification_panel_drawer);
        drawer.open();
        final RecyclerView feed = (RecyclerView) activity.findViewById(R.id.notification_panel_rv);
        // The feed is complete at six items, with the buzz item at 0 and the mediated ad last at
        // 5.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feed.getAdapter().getItemCount() == 6;
            }
        });
        idle(100);
        assertTrue(panel.getFeedItems().get(0) instanceof FeedBuzz);
        assertTrue(panel.getFeedItems().get(5) instanceof FeedAdMediated);
        // Scrolling to position 5 and idling lays out that row, so its view holder is found rather
        // than null.
        feed.scrollToPosition(5);
        idle(50);
        ViewGroup adCard = (ViewGroup) feed.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.facebook_card);
        TextView ad = (TextView) ((ViewGroup) adCard.getChildAt(0)).getChildAt(0);
        // The ad card's text includes the panel's ad unit id string.
        assertTrue(ad.getText().toString().contains(app.getString(R.string.admob_notif_panel_unit_id)));

        TextView query = (TextView) activity.findViewById(R.id.notification_panel_et_search);
        query.setText("pizza near me");
        // The search action starts the in-app browser with the query URL-encoded, a plus for each
        // space, and the panel as its source.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getDataString().contains("pizza+near+me"));
        assertEquals("custom_notification_panel", search.getStringExtra("source"));
        // a sentence that names a site is searched too, not opened as an address
        query.setText("is example.com down");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("is+example.com+down"));

        // The mic starts recognition for a result with code 122, the same code passed to
        // onActivityResult below.
        activity.findViewById(R.id.notification_panel_mic_btn).performClick();
        ShadowActivity.IntentForResult voice = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(122, voice.requestCode);
        ArrayList<String> heard = new ArrayList<>();
        heard.add("weather tomorrow");
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard);
        // True means the panel took the result and started a search tagged with location voice.
        assertTrue(panel.onActivityResult(122, Activity.RESULT_OK, result));
        Intent spoken = shadowOf(activity).getNextStartedActivity();
        assertTrue(spoken.getDataString().contains("weather+tomorrow"));
        assertEquals("voice", spoken.getStringExtra("location"));

        // closed, the panel leaves the result to the pages
        drawer.close();
        assertFalse(panel.onActivityResult(122, Activity.RESULT_OK, result));
    }
}
