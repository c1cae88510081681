/*
 * Handles taps on a buzzword in the search bar notification, whose broadcast carries the extras
 * set by NotifForegroundService.getPendingClickIntent. That sender always sets both URLs, so one
 * tap both reports the impression and handles the click. The click is tracked under the keyword,
 * its URL is opened with an eventsource parameter added, and the notification shade is closed.
 * Each step runs only when its URL extra is non-empty, and an intent with no extras does nothing.
 */
package com.veldaren.rocketl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.veldaren.rocketl.ads.BuzzWordAd;
import com.veldaren.rocketl.util.Utils;
import com.xdev.messenger.plus.R;

/**
 * Handles buzzword impressions and clicks coming from the search bar notification
 */
public class NotifBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = NotifBroadcastReceiver.class.getSimpleName();

    /**
     * onReceive
     *
     * @param context receiver
     * @param intent  intent received
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            // if extras contains impression, it's the search bar
            String impressionURl = intent.getExtras().getString(context.getString(R.string.notification_buzzword_impression_url));
            if (!TextUtils.isEmpty(impressionURl)) {
                // This BuzzWordAd holds only the impression URL so callImpression can report it,
                // with both labels fixed to the notification bar.
                BuzzWordAd buzzWordAd = new BuzzWordAd();
                buzzWordAd.impressionUrl = impressionURl;
                buzzWordAd.callImpression("search_notif_bar", "search_notif_bar");
            }

            String clickUrl = intent.getExtras().getString(context.getString(R.string.notification_buzzword_click_url));
            if (!TextUtils.isEmpty(clickUrl)) {
                // propagate click event
                int adId = intent.getExtras().getInt(context.getString(R.string.notification_event_adid));
                Integer adIdInt;
                // The sender stores -1 when the ad has no id, so -1 maps back to null. A bundle
                // without the key gives 0 from getInt, not -1.
                if (adId == -1) {
                    adIdInt = null;
                } else {
                    adIdInt = adId;
                }
                final String keyword = intent.getExtras().getString(context.getString(R.string.notification_event_source));
                Log.i(TAG, keyword);
                Utils.trackEvent("buzz_word_click", context.getApplicationContext(),  keyword, false);

                try {
                    Intent clickIntent = new Intent(Intent.ACTION_VIEW);
                    clickIntent.setData(Uri.parse(clickUrl).buildUpon().appendQueryParameter("eventsource", "tag_view_search_notif").build());
                    // NEW_TASK is required because the receiver's context is not an Activity.
                    clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(clickIntent);

                } catch (Exception ex) {
                    // A failed launch, for example no app able to view the URL, is only logged,
                    // and the shade is still closed below.
                    ex.printStackTrace();
                }
                // collapse the notification shade
                Intent closeNotifsIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                context.sendBroadcast(closeNotifsIntent);
            }
        }
    }
}
