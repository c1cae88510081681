/*
 * Handles the install-referrer broadcast. It logs that it fired, URL-decodes the referrer, and
 * pulls out the placement, pbid and subid values. Each value is saved into default shared
 * preferences unless that key is already stored. The intent is then always handed on to the
 * analytics library's CampaignTrackingReceiver, whatever its action or referrer, so that
 * receiver's campaign attribution still runs.
 */
package com.veldaren.rocketl.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.veldaren.rocketl.util.Utils;

import java.net.URLDecoder;

public class TrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Fired for every broadcast before the action is checked, so it counts deliveries and not
        // only usable referrers.
        Utils.trackEvent("tracking_receiver_fired", context);
        Log.d(TrackingReceiver.class.getName(), "Tracking: Intent received");
        final String referrer = intent.getStringExtra("referrer");
        String action = intent.getAction();
        // Only the install-referrer action with a non-empty referrer is parsed; anything else
        // falls straight through to the campaign receiver.
        if ("com.android.vending.INSTALL_REFERRER".equals(action) && !TextUtils.isEmpty(referrer)) {
            Utils.trackEvent("tracking_receiver_referrer_found", context);
            String pbid;
            String subid;
            String placement;
            int index;
            SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context);
            // Decoding first lets encoded separators match: "pbid%3D7%26subid%3D9" becomes
            // "pbid=7&subid=9". A malformed escape leaves the referrer unparsed; it is still
            // forwarded below.
            String normalizedReferrer = null;
            try {
                normalizedReferrer = URLDecoder.decode(referrer);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (normalizedReferrer != null) {
                // lastIndexOf means a key repeated in the referrer resolves to its last
                // occurrence; the value runs to the next '&' or to the end, so
                // "a=1&placement=top&b=2" yields "top".
                index = normalizedReferrer.lastIndexOf("placement=");
                if (index >= 0) {
                    index += "placement=".length();
                    try {
                        placement = normalizedReferrer.substring(index);
                        index = placement.indexOf("&");
                        if (index >= 0) {
                            placement = placement.substring(0, index);
                        }
                        Log.e(TrackingReceiver.class.getName(), "Tracking: placement: " + placement);
                        // Stored values are never overwritten, so the first referrer carrying a
                        // key keeps it across later broadcasts.
                        if (!pm.contains("placement")) {
                            pm.edit().putString("placement", placement).apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(TrackingReceiver.class.getName(), "Tracking: No pbid found on Campaign Referral");
                }
                // Same extraction as placement: "pbid=7&subid=9" gives pbid "7".
                index = normalizedReferrer.lastIndexOf("pbid=");
                if (index >= 0) {
                    pbid = normalizedReferrer.substring(index + "pbid=".length());
                    index = pbid.indexOf("&");
                    if (index >= 0) {
                        pbid = pbid.substring(0, index);
                    }
                    Log.e(TrackingReceiver.class.getName(), "Tracking: pbid: " + pbid);
                    if (!pm.contains("pbid")) {
                        pm.edit().putString("pbid", pbid).apply();
                    }
                    // Sent whenever a pbid is parsed, even when an already stored value kept the
                    // new one from being saved.
                    Utils.trackEvent("pubid_set", context, "tracking_receiver", true);
                } else {
                    Log.e(TrackingReceiver.class.getName(), "Tracking: No pbid found on Campaign Referral");
                }
                index = normalizedReferrer.lastIndexOf("subid=");
                if (index >= 0) {
                    // In "pbid=7&subid=9" no '&' follows, so subid takes the rest of the string,
                    // "9".
                    subid = normalizedReferrer.substring(index + "subid=".length());
                    index = subid.indexOf("&");
                    if (index >= 0) {
                        subid = subid.substring(0, index);
                    }
                    Log.e(TrackingReceiver.class.getName(), "Tracking: subid: " + subid);
                    if (!pm.contains("subid")) {
                        pm.edit().putString("subid", subid).apply();
                    }
                    Utils.trackEvent("subid_set", context, "tracking_receiver", true);
                } else {
                    Log.e(TrackingReceiver.class.getName(), "Tracking: No subid found on Campaign Referral");
                }
            }
        }
        (new CampaignTrackingReceiver()).onReceive(context, intent);

    }

}
