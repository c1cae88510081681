/*
 * Keeps a set of ads fetched from a server, counts how often each has been shown, and picks the
 * least-shown ad to display. The constructor reloads the last saved response and the counts from
 * two private files. requestAdSet runs AdRequestTask, which fetches, parses and saves a response
 * on a worker thread, then on the main thread replaces adSet and adIds, wipes the counts when the
 * ids differ, rotates and notifies listeners. rotateAdSet sorts by count and hands the first ad to
 * each rotation listener; each listener that returns true records an impression, which bumps and
 * saves the count and requests the ad's impression URL through AdEventTask.
 */
package com.veldaren.rocketl.ads;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.util.LongArrayMap;
import com.veldaren.rocketl.util.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InboxAdManager {

    /**
     * Single shared manager, created by the first getInstance call.
     */
    private static InboxAdManager instance = null;
    /**
     * Order is whatever the last rotateAdSet sort left, so index 0 is the ad displayed after a
     * rotation.
     */
    private List<YahooAd> adSet;
    /**
     * Ids of the ads in adSet, kept in step with it so a new response can be compared by
     * membership; duplicate ids collapse to one entry.
     */
    private Set<Integer> adIds;
    /**
     * Impression count per ad id, rewritten to impressions.json after each increment; an id with
     * no entry is read as zero.
     */
    private LongArrayMap<Integer> adSetImpressions = new LongArrayMap<>();
    /**
     * Ad picked by the last rotation, or null after an empty response; callImpression counts
     * impressions against it.
     */
    private YahooAd adDisplayed;
    /**
     * True when the last completed request left at least one ad.
     */
    private boolean isShowingAd;

    private InboxAdManager(){
        adSet = new ArrayList<>();
        adIds = new HashSet<>();
        // Both loads run on the calling thread and read the files synchronously.
        readInternalCachedADPResponse();
        readInternalCachedImpressions();
    }

    /**
     * Rebuilds adSet and adIds from adp.json. A missing file throws an IOException that is
     * ignored, leaving the set empty. Malformed JSON is logged and adds nothing, since
     * parseADPResponse returns only a complete list.
     */
    private void readInternalCachedADPResponse() {
        Application context = LauncherApp.application;
        String jsonString;

        try {
            FileInputStream fis = context.openFileInput("adp.json");
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            jsonString = sb.toString();

            try {
                adSet.addAll(parseADPResponse(jsonString));
                for (int i = 0; i < adSet.size(); i++) {
                    YahooAd ad = adSet.get(i);
                    adIds.add(ad.adId);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {

        }
    }

    /**
     * Overwrites adp.json with the raw response text; a null string leaves an empty file. Returns
     * false only when opening or writing throws.
     */
    private boolean storeADPResponse(String jsonString) {
        String FILENAME = "adp.json";
        boolean success = false;

        try {
            FileOutputStream fos = LauncherApp.application.openFileOutput(FILENAME, Context.MODE_PRIVATE);

            if (jsonString != null) {
                fos.write(jsonString.getBytes());
            }

            fos.close();
            success = true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Loads counts from impressions.json, whose keys are ad ids as decimal strings. A zero-byte
     * file, as left by clearImpressionsFile, makes the JSONObject constructor throw; that is
     * logged and leaves the counts empty, as a missing file does.
     */
    private void readInternalCachedImpressions() {
        Application context = LauncherApp.application;
        String jsonString;

        try {
            FileInputStream fis = context.openFileInput("impressions.json");
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            jsonString = sb.toString();

            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> iter = jsonObject.keys();

                while (iter.hasNext()) {
                    String key = iter.next();
                    adSetImpressions.put(Long.parseLong(key), jsonObject.getInt(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (IOException e) {

        }
    }

    /**
     * Serialises every count into one JSON object keyed by the id's string form. For example, ids
     * 7 and 12 shown 3 and 1 times give {"7":3,"12":1}, though key order may vary. The whole file
     * is rewritten on each call.
     */
    private boolean storeImpressions() {
        String FILENAME = "impressions.json";
        String jsonString;
        boolean success = false;

        JSONObject jsonObject = new JSONObject();
        for (int i = 0; i < adSetImpressions.size(); i++) {
            long key = adSetImpressions.keyAt(i);
            Integer value = adSetImpressions.get(key);
            try {
                jsonObject.putOpt(String.valueOf(key), value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        jsonString = jsonObject.toString();

        try {
            FileOutputStream fos = LauncherApp.application.openFileOutput(FILENAME, Context.MODE_PRIVATE);

            if (jsonString != null) {
                fos.write(jsonString.getBytes());
            }

            fos.close();
            success = true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Truncates impressions.json to zero bytes instead of deleting it, so the next read fails to
     * parse and starts with no counts.
     */
    private boolean clearImpressionsFile() {
        String FILENAME = "impressions.json";
        boolean success = false;

        try {
            FileOutputStream fos = LauncherApp.application.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            fos.write("".getBytes());
            fos.close();
            success = true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * The first call builds the manager, which reads both cache files on the calling thread.
     */
    public static InboxAdManager getInstance(){
        if (instance == null){
            instance = new InboxAdManager();
        }
        return instance;
    }

    /**
     * Latest request; requestAdSet cancels it before starting another, so only the newest result
     * reaches onPostExecute.
     */
    private AdRequestTask adRequestTask;

    /**
     * In rotateAdSet a true return counts an impression; the extra notification sent from
     * onPostExecute ignores the return value.
     */
    public interface OnAdRotatedListener {
        boolean onAdRotated(YahooAd ad);
    }

    /**
     * Adding a listener that is already present does nothing, so it is notified once per event.
     */
    public void addOnAdRotatedListener(OnAdRotatedListener onAdRotatedListener) {
        if (!onAdRotatedListeners.contains(onAdRotatedListener)) {
            onAdRotatedListeners.add(onAdRotatedListener);
        }
    }

    public void removeOnAdRotatedListener(OnAdRotatedListener onAdRotatedListener) {
        if (onAdRotatedListeners.contains(onAdRotatedListener)) {
            onAdRotatedListeners.remove(onAdRotatedListener);
        }
    }

    /**
     * changed tells whether the ids in the new response differ from the previous set.
     */
    public interface OnAdRequestListener {
        void onSuccess(boolean changed);
    }

    public void addOnAdRequestListener(OnAdRequestListener onAdRequestListener) {
        if (!onAdRequestListeners.contains(onAdRequestListener)) {
            onAdRequestListeners.add(onAdRequestListener);
        }
    }

    public void removeOnAdRequestListener(OnAdRequestListener onAdRequestListener) {
        if (onAdRequestListeners.contains(onAdRequestListener)) {
            onAdRequestListeners.remove(onAdRequestListener);
        }
    }

    /**
     * Both lists are walked in the order listeners were added.
     */
    List<OnAdRequestListener> onAdRequestListeners = new ArrayList<>();
    List<OnAdRotatedListener> onAdRotatedListeners = new ArrayList<>();

    /**
     * Maps the optional "Ads" array to YahooAd objects. A missing array gives an empty list; a
     * body that is not a JSON object, or an entry that is not an object, throws JSONException.
     */
    private static List<YahooAd> parseADPResponse(String jsonString) throws JSONException {
        List<YahooAd> yahooAds = new ArrayList<>();
        JSONObject json = new JSONObject(jsonString);
        JSONArray ads = json.optJSONArray("Ads");
        if (ads != null) {
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);
                yahooAds.add(new YahooAd(ad));
            }
        }
        return yahooAds;
    }

    /**
     * Does nothing unless an ad is displayed and has an impression URL. Otherwise the count is
     * bumped and saved first, then the URL is requested on the serial executor, so pings go out
     * one at a time in call order.
     */
    private void callImpression() {
        if (adDisplayed != null && !TextUtils.isEmpty(adDisplayed.impressionUrl)) {
            incrementAdSetImpression();
            new AdEventTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, adDisplayed.impressionUrl);
        }
    }

    /**
     * Adds one to the displayed ad's count (2 becomes 3) and rewrites the whole counts file.
     */
    private void incrementAdSetImpression() {
        Integer adId = adDisplayed.adId;
        adSetImpressions.put(adId, adSetImpressions.get(adId, 0) + 1);
        storeImpressions();
    }

    /**
     * Runs on the thread pool; an earlier request still running is cancelled, so its result is
     * dropped.
     */
    public void requestAdSet() {
        if (adRequestTask != null) adRequestTask.cancel(true);
        adRequestTask = new AdRequestTask(this);
        adRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sorts by ascending count and displays the first ad. Example: counts A:3, B:1, C:1 sort to B,
     * C, A, since the sort is stable and ties keep their order, so B is shown. Once B is counted
     * it has 2, and the next rotation picks C. Each accepting listener counts one impression, so
     * two listeners add two. An empty set leaves adDisplayed unchanged.
     */
    public void rotateAdSet() {
        if(!adSet.isEmpty()) {
            Collections.sort(adSet, new Comparator<YahooAd>() {
                @Override
                public int compare(YahooAd o1, YahooAd o2) {
                    int o1Count = adSetImpressions.get(o1.adId, 0);
                    int o2Count = adSetImpressions.get(o2.adId, 0);
                    return Integer.compare(o1Count, o2Count);
                }
            });
            adDisplayed = adSet.get(0);

            Map<String, String> properties = new HashMap<>();
            properties.put("showing_ad_id", String.valueOf(adDisplayed.adId));
            properties.put("impressions", String.valueOf(adSetImpressions.get(adDisplayed.adId, 0)));

            if (!onAdRotatedListeners.isEmpty()) {
                for (int i = 0; i < onAdRotatedListeners.size(); i++) {
                    OnAdRotatedListener onAdRotatedListener = onAdRotatedListeners.get(i);
                    boolean success = onAdRotatedListener.onAdRotated(adDisplayed);
                    if (success) callImpression();
                }
            }
        }
    }

    /**
     * Holds the manager only through a weak reference, so a pending request does not keep it
     * alive; each use checks the reference first.
     */
    private static class AdRequestTask extends AsyncTask<Void, Void, List<YahooAd>> {
        WeakReference<InboxAdManager> weakReference;
        AdRequestTask (InboxAdManager adManager) {
            weakReference = new WeakReference<>(adManager);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on a worker thread. The client and the handler are both synchronous, so the
         * callbacks run on this thread before client.get returns, and the list is filled by the
         * time it is returned.
         */
        @Override
        protected List<YahooAd> doInBackground(Void... voids) {

            final List<YahooAd> yahoo = new ArrayList<>();
            try {
                SyncHttpClient client = new SyncHttpClient();
                RequestParams params = new RequestParams();
                TextHttpResponseHandler responseHandler = new TextHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String res) {
                        // Parsing comes before storing, so a body that fails to parse is never
                        // written to adp.json.
                        try {
                            yahoo.addAll(parseADPResponse(res));

                            if(!weakReference.isEnqueued() && (weakReference.get() != null)) {
                                InboxAdManager adManager = weakReference.get();

                                adManager.storeADPResponse(res);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A response that does not parse keeps the current set, as a failure.
                            cancel(true);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, final String res, final Throwable t) {
                        // Cancelled, so a failed request keeps the current set and its counts.
                        cancel(true);
                        try {
                            // This callback runs on the worker thread, so a Handler on the main
                            // looper is needed to reach the UI thread.
                            Handler handler = new Handler(
                                    LauncherApp.application.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Code here will run in UI thread
                                    Map<String, String> properties = new HashMap<>();
                                    // The error message and the raw body are each added only when
                                    // non-empty.
                                    if (t != null && !TextUtils.isEmpty(t.getMessage()))
                                        properties.put("error", t.getMessage());
                                    if (!TextUtils.isEmpty(res)) properties.put("adpresponse", res);
                                    Utils.trackEvent("adp_email_failure", LauncherApp.application, null, properties, false);
                                }
                            });
                        } catch (Exception e) {
                            // If posting fails, the exception is reported from this thread under a
                            // separate event name.
                            e.printStackTrace();
                            Map<String, String> properties = new HashMap<>();
                            properties.put("error", e.getMessage());
                            Utils.trackEvent("ad_request_exception", LauncherApp.application, null, properties, false);
                        }
                    }
                };
                // Without synchronous mode the handler would post its callbacks to a looper, and
                // they could run after doInBackground has returned the still-empty list.
                responseHandler.setUseSynchronousMode(true);
                StringBuilder sb = new StringBuilder();
                sb.append("https://")
                        .append("www.google.com")
                        .append(Utils.getEventParams(LauncherApp.application));
                // The URL is the scheme and host followed by the query that Utils.getEventParams
                // builds, then passed through Utils.serverUrl.
                String adRequest = Utils.serverUrl(LauncherApp.application, sb.toString());

                // Skips the request if the task was cancelled before this point, for example by a
                // newer requestAdSet.
                if (!isCancelled()) client.get(adRequest, params, responseHandler);
            } catch (Exception e) {
                Map<String, String> properties = new HashMap<>();
                properties.put("error", e.getMessage());
                Utils.trackEvent("ad_request_exception", LauncherApp.application, null, properties, false);
                e.printStackTrace();
                // Cancelling here routes the result to onCancelled, so an exception never clears
                // the current set, nor does a failed request, which cancels too.
                cancel(true);
            }

            // Still returned after cancel(true); AsyncTask then passes it to onCancelled, which
            // ignores it.
            return yahoo;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(List<YahooAd> yahooAds) {
            super.onPostExecute(yahooAds);
            // Runs on the main thread, so adSet, adIds and the counts are replaced there.
            if(!isCancelled() && !weakReference.isEnqueued() && (weakReference.get() != null)) {
                //determine if new adset is different from current adset
                InboxAdManager adManager = weakReference.get();

                // Example: old ids {1,2,3} and new ads 1, 2, 4 match in size, but 4 is absent, so
                // the set counts as changed. New ads 3, 1, 2 count as unchanged, because order is
                // ignored.
                boolean adSetChanged = false;

                //check count
                if (adManager.adIds.size() != yahooAds.size()) {
                    //new and old are not same size
                    adSetChanged = true;

                    Map<String, String> properties = new HashMap<>();
                    properties.put("was", String.valueOf(adManager.adIds.size()));
                    properties.put("is", String.valueOf(yahooAds.size()));
                }

                //check ids
                if (!adSetChanged) {
                    //adsets are same size. check each ad id against the current set
                    for(int i = 0; i < yahooAds.size(); i++) {
                        YahooAd ad = yahooAds.get(i);
                        if (!adManager.adIds.contains(ad.adId)) {
                            adSetChanged = true;
                            break;
                        }
                    }
                }

                // The new list replaces the old even when the ids match, so the other fields of
                // the fresh response take effect.
                adManager.adSet.clear();
                adManager.adSet.addAll(yahooAds);

                adManager.adIds.clear();
                for (int i = 0; i < yahooAds.size(); i++) {
                    adManager.adIds.add(yahooAds.get(i).adId);
                }

                // Counts survive when the ids match, so rotation carries on from where it was. A
                // changed set restarts every ad at zero, in memory and on disk.
                if (adSetChanged) {
                    adManager.adSetImpressions.clear();
                    adManager.clearImpressionsFile();
                }

                // An empty response clears the shown ad.
                adManager.isShowingAd = !adManager.adSet.isEmpty();

                // rotateAdSet already notifies the rotation listeners and counts impressions for
                // those that return true; the loop below notifies them a second time.
                if (adManager.isShowingAd)  adManager.rotateAdSet();
                else adManager.adDisplayed = null;

                if (!adManager.onAdRequestListeners.isEmpty()) {
                    for (int i = 0; i < adManager.onAdRequestListeners.size(); i++) {
                        OnAdRequestListener onAdRequestListener = adManager.onAdRequestListeners.get(i);
                        onAdRequestListener.onSuccess(adSetChanged);
                    }
                }

                if (!adManager.onAdRotatedListeners.isEmpty()) {
                    for (int i = 0; i < adManager.onAdRotatedListeners.size(); i++) {
                        OnAdRotatedListener onAdRotatedListener = adManager.onAdRotatedListeners.get(i);
                        // no impression is counted for this notification
                        onAdRotatedListener.onAdRotated(adManager.adDisplayed);
                    }
                }
            }
        }
    }

    /**
     * Requests one event URL and returns its HTTP status, or null when no URL is passed.
     */
    static class AdEventTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... strings) {

          if(strings.length == 0) return null;

            // A one-element array lets the anonymous handler set a value that the enclosing method
            // can return.
            final Integer[] result = new Integer[1];

            SyncHttpClient client = new SyncHttpClient();
            AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    result[0] = statusCode;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    result[0] = statusCode;
                }
            };

            // Synchronous mode makes the callback run inside client.get, so result[0] is set
            // before the return.
            responseHandler.setUseSynchronousMode(true);
            client.get(LauncherApp.application, strings[0], responseHandler);
            return result[0];
        }
    }
}
