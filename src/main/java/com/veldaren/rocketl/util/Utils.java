/*
 * Sends usage and search events as GET requests to a tracking endpoint and builds the same
 * identity and device parameters as a query string, a map or an encoded object. Every builder
 * shares one per-install identity kept in the default SharedPreferences: a 32-character id under
 * key_uuid and a UTC yyyyMMdd stamp under key_userclass, created and stored together whenever
 * either is missing. The public trackEvent and trackSearch calls move the blocking request onto an
 * RxJava io thread and discard its outcome. Before a request is sent, serverUrl can swap its
 * scheme and host for one from preferences. Helpers read attribution values from preferences, find
 * the device's local IPv4 address and shorten a URL to its domain.
 */
package com.veldaren.rocketl.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Optional;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.veldaren.rocketl.LauncherApp;

import cz.msebera.android.httpclient.util.TextUtils;

import io.fabric.sdk.android.Fabric;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Holds only static helpers; the private constructor below keeps it from being instantiated.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Fire-and-forget wrapper: the callable runs trackEventInternal on the io scheduler and yields
     * an absent Optional, which is then handed to the main thread and ignored. onErrorReturn turns
     * any exception from the request building or sending into another absent item, so the bare
     * subscribe() never reaches an error path. The returned Disposable is dropped, so a call
     * cannot be cancelled once made.
     */
    public static void trackEvent(final String Event, final Context context, final String eventSource, final Map<String, String> params, final boolean includeDefault) {
        Observable.fromCallable(new Callable<Optional<Object>>() {
            @Override
            public Optional<Object> call() throws Exception {
                Utils.trackEventInternal(Event, eventSource, params, includeDefault);
                return Optional.absent();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread(), false, 100)
                .doOnNext(new Consumer<Optional<Object>>() {
                    @Override
                    public void accept(Optional<Object> aVoid) throws Exception {

                    }
                }).onErrorReturn(new Function<Throwable, Optional<Object>>() {
            @Override
            public Optional<Object> apply(Throwable throwable) throws Exception {
                return Optional.absent();
            }
        }).subscribe();
    }

    /**
     * Runs on the io thread and blocks until the request completes. It reads the stored identity,
     * builds one query string of identity, attribution, app, device and screen values, adds
     * optional remote-config, default-launcher, token, source and extra parameters, and sends the
     * string through serverUrl with a synchronous client.
     */
    private static void trackEventInternal(final String Event, final String eventSource, final Map<String, String> params, final boolean includeDefault) {
        LauncherApp app = (LauncherApp) LauncherApp.application;
        // When the launcher has newly become the default, the change is recorded first and a
        // separate app_set_default event is queued through the public overload, with "_os"
        // appended to the last stored attempt source. That event is sent on its own background
        // call, independent of the request built below.
        if (DefaultLauncher.isDefaultLauncher(app) && DefaultLauncher.hasDefaultChanged(app)) {
            DefaultLauncher.setCurrentDefault(app, true);
            String src = DefaultLauncher.getLastDefaultAttemptSource(app);
            src += "_os";

            Utils.trackEvent("app_set_default", app, src, true);
        }

        RetentionTracking.checkForPendingRetentionEvents();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        Resources resources = app.getResources();

        // Both lookups give null when the key has never been written.
        String storedUUID = getUUID(pref);
        String userClass = pref.getString("key_userclass", null);
        String versionName = "2.3.0";
        String osVersion = System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";

        String OS_API_Level = Integer.toString(android.os.Build.VERSION.SDK_INT);
        // The one-argument encode uses the platform default charset; build strings such as DEVICE
        // may contain spaces or symbols that must be escaped in a query.
        String Device = URLEncoder.encode(android.os.Build.DEVICE);
        String Model = URLEncoder.encode(android.os.Build.MODEL);
        String Product = URLEncoder.encode(android.os.Build.PRODUCT);
        int screenHeight = resources.getDisplayMetrics().heightPixels;
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        String strScreenHeight = Integer.toString(screenHeight);
        String strScreenWidth = Integer.toString(screenWidth);

        // The id and the stamp are replaced as a pair even if only one is missing, so a lost
        // userclass also yields a new id. The random UUID's 36 characters lose their four hyphens,
        // giving 32 hex characters. Month is zero-based in Calendar, hence the +1, and %02d pads
        // month 3 and day 5 to "03" and "05", so the stamp is always eight digits. commit() writes
        // synchronously, which is acceptable here on the background thread.
        if (TextUtils.isEmpty(storedUUID) || TextUtils.isEmpty(userClass)) {
            storedUUID = UUID.randomUUID().toString().replaceAll("-", "");
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            userClass = String.format(Locale.US, "%d%02d%02d", year, month, day);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("key_uuid", storedUUID);
            edit.putString("key_userclass", userClass);
            edit.commit();
        }
        // getKit is only reached once Fabric has been initialized, so events sent earlier do not
        // fail on the Crashlytics identifier.
        if(Fabric.isInitialized() && storedUUID != null) {
            Fabric.getKit(Crashlytics.class).core.setUserIdentifier(storedUUID);
        }
        // The tracking URL is assembled by plain concatenation. Only Device, deviceModel and
        // deviceProduct are encoded at this point; the event name and the preference values go in
        // as stored.
        String strTrackingURL = "https://tracking.example/app/launcher/event?uuid=" + storedUUID + "&userclass=" + userClass +
                "&pubid=" + Utils.getPublisherId(app) +
                "&subid=" + Utils.getSubId(app) +
                "&placement=" + Utils.getPlacement(app)+
                "&productid=" + Utils.getProductId() +
                "&event=" + Event +
                "&appname=" + "SMSLauncher" +
                "&src=" + "SMSLauncher" +
                "&appversion=" + versionName +
                "&OS_API_Level=" + OS_API_Level +
                "&Device=" + Device +
                "&deviceModel=" + Model +
                "&deviceProduct=" + Product +
                "&screenWidth=" + strScreenWidth +
                "&screenHeight=" + strScreenHeight;

        Crashlytics.setString("uuid",storedUUID);

        if(app.mFirebaseRemoteConfig != null){
            // A fetch time of -1 sends "not_set" in place of the configured layout; the two
            // boolean flags are read from remote config either way.
            String layout = app.mFirebaseRemoteConfig.getInfo().getFetchTimeMillis() == -1 ? "not_set" : app.mFirebaseRemoteConfig.getString("default_homepage_layout");

            strTrackingURL = strTrackingURL
                    + "&layout=" + layout
                    +"&showOverlay="+app.mFirebaseRemoteConfig.getBoolean("show_window_overlay")
                    +"&showIconBadges="+app.mFirebaseRemoteConfig.getBoolean("show_icon_badges");
        }

        // With includeDefault, the label of the current default resolve target is URL-encoded as
        // UTF-8 and sent as currentbrowser. A null resolve result, an empty encoded label or an
        // encoding failure send "not_found" instead, while any other exception from the lookup
        // leaves the parameter out altogether.
        if (includeDefault) {

            try {
                ResolveInfo info = DefaultLauncher.getDefaultResolveInfo(app);
                if (info != null) {
                    String browserLabel = String.valueOf(info.loadLabel(app.getPackageManager()));
                    try {
                        String defBrowser = URLEncoder.encode(browserLabel, "UTF-8");
                        if (defBrowser != null && !TextUtils.isEmpty(defBrowser)) {
                            strTrackingURL = strTrackingURL + "&currentbrowser=" + defBrowser;
                        } else {
                            strTrackingURL = strTrackingURL + "&currentbrowser=not_found";
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        strTrackingURL = strTrackingURL + "&currentbrowser=not_found";
                    }
                } else {
                    strTrackingURL = strTrackingURL + "&currentbrowser=not_found";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The token is concatenated without a null check, so a missing token is sent as the
            // text "null".
            String fbToken = FirebaseInstanceId.getInstance().getToken();
            strTrackingURL = strTrackingURL + "&fbtoken=" + fbToken;
        }


        if (eventSource != null) {
            strTrackingURL = strTrackingURL + "&eventsource=" + eventSource;
        }

        // Extra parameters follow in the map's own key iteration order. Values are URL-encoded as
        // UTF-8 but keys are appended as given. A null value makes encode throw
        // NullPointerException, which ends this call before any request is sent and is absorbed by
        // onErrorReturn in trackEvent.
        if (params != null && params.size() != 0) {

            StringBuilder strBuilder = new StringBuilder(strTrackingURL);

            List<String> keys = new ArrayList<>(params.keySet());

            for (int i = 0; i < keys.size(); i++) {

                String key = keys.get(i);
                String val = params.get(key);
                try {
                    strBuilder.append("&").append(key).append("=").append(URLEncoder.encode(val, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            strTrackingURL = strBuilder.toString();
        }


        // SyncHttpClient blocks the current thread until the response arrives, which is why this
        // method is only called from the io scheduler.
        SyncHttpClient client = new SyncHttpClient();

        RequestParams requestParams = new RequestParams();

        // Both handlers are empty: the status and body are ignored, and a failed request produces
        // no retry or log.
        client.get(Utils.serverUrl(app, strTrackingURL), requestParams, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res) {
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
            }
        });
    }
    /**
     * Convenience overloads each fill in a default and forward one level down: no extra parameters
     * here, no event source next, and no default-launcher data in the shortest form.
     */
    public static void trackEvent(String Event, Context context, String eventSource, boolean includeDefault){
        trackEvent(Event,context,eventSource,null,includeDefault);
    }

    public static void trackEvent(String event, Context context, boolean includeDefault) {
        trackEvent(event, context, null, includeDefault);
    }

    public static void trackEvent(String Event, Context context) {
        trackEvent(Event, context, false);
    }

    /**
     * Same fire-and-forget pattern as trackEvent: trackSearchInternal runs on the io scheduler,
     * any exception becomes an absent item and the Disposable is dropped.
     */
    public static void trackSearch(String query, String location, String source) {
        Observable.fromCallable(new Callable<Optional<Object>>() {
            @Override
            public Optional<Object> call() throws Exception {
                Utils.trackSearchInternal(query, location, source);
                return Optional.absent();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread(), false, 100)
                .doOnNext(new Consumer<Optional<Object>>() {
                    @Override
                    public void accept(Optional<Object> aVoid) throws Exception {

                    }
                }).onErrorReturn(new Function<Throwable, Optional<Object>>() {
            @Override
            public Optional<Object> apply(Throwable throwable) throws Exception {
                return Optional.absent();
            }
        }).subscribe();
    }

    /**
     * Builds and sends the search request on the calling background thread with the same identity,
     * attribution, device and remote-config values as trackEventInternal, plus the local IPv4
     * address and the search term; it never adds default-launcher data or a Firebase token.
     */
    private static void trackSearchInternal(String query, String location, String source) {
        Context context = LauncherApp.application;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Resources resources = context.getResources();

        String storedUUID = getUUID(pref);
        String userClass = pref.getString("key_userclass", null);
        String strversionName = "2.3.0";
        String osVersion = System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";

        String strOS_API_Level = Integer.toString(android.os.Build.VERSION.SDK_INT);
        String strDevice = URLEncoder.encode(android.os.Build.DEVICE);
        String strModel = URLEncoder.encode(android.os.Build.MODEL);
        String strProduct = URLEncoder.encode(android.os.Build.PRODUCT);
        int screenHeight = resources.getDisplayMetrics().heightPixels;
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        String strScreenHeight = Integer.toString(screenHeight);
        String strScreenWidth = Integer.toString(screenWidth);

        // Same paired creation as in trackEventInternal: a missing id or stamp replaces both and
        // commits them synchronously.
        if (TextUtils.isEmpty(storedUUID) || TextUtils.isEmpty(userClass)) {
            storedUUID = UUID.randomUUID().toString().replaceAll("-", "");
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            userClass = String.format(Locale.US, "%d%02d%02d", year, month, day);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("key_uuid", storedUUID);
            edit.putString("key_userclass", userClass);
            edit.commit();
        }

        LauncherApp application = (LauncherApp) context.getApplicationContext();

        Crashlytics.setString("uuid",storedUUID);
        String ip = Utils.getLocalIpv4Address();
        // The query is encoded with the default charset as searchTerm; a null query makes encode
        // throw, and the wrapper in trackSearch absorbs that before any request is sent.
        String strTrackingURL = "https://tracking.example/app/launcher/event?uuid=" + storedUUID + "&event=search" +
                "&remoteIp=" + ip +
                "&appname=" + "SMSLauncher" +
                "&src=" + "SMSLauncher" +
                "&pubid=" + Utils.getPublisherId(context)+
                "&subid=" + Utils.getSubId(context)+
                "&placement=" + Utils.getPlacement(context)+
                "&productid=" + Utils.getProductId() +
                "&userclass=" + userClass +
                "&searchTerm=" + URLEncoder.encode(query) +
                "&appversion=" + strversionName +
                "&OS_API_Level=" + strOS_API_Level +
                "&Device=" + strDevice +
                "&deviceModel=" + strModel +
                "&deviceProduct=" + strProduct +
                "&screenWidth=" + strScreenWidth +
                "&screenHeight=" + strScreenHeight;

        if(application != null){
            if(application.mFirebaseRemoteConfig != null){
                String layout = application.mFirebaseRemoteConfig.getInfo().getFetchTimeMillis() == -1 ? "not_set" : application.mFirebaseRemoteConfig.getString("default_homepage_layout");
                strTrackingURL = strTrackingURL
                        + "&layout=" +layout
                        +"&showOverlay="+application.mFirebaseRemoteConfig.getBoolean("show_window_overlay")
                        +"&showIconBadges="+application.mFirebaseRemoteConfig.getBoolean("show_icon_badges");
            }


        }

        // The same source value is sent under two names, searchType and event_source, and neither
        // it nor location is URL-encoded.
        if (source != null){
            strTrackingURL = strTrackingURL + "&searchType=" + source;
            //noinspection SpellCheckingInspection
            strTrackingURL = strTrackingURL + "&event_source=" + source;
        }

        if(location != null){
            //noinspection SpellCheckingInspection
            strTrackingURL = strTrackingURL + "&event_location=" + location;
        }

        SyncHttpClient client = new SyncHttpClient();
        RequestParams params = new RequestParams();

        // Blocking GET through serverUrl, with the response ignored just as in trackEventInternal.
        client.get(Utils.serverUrl(context, strTrackingURL), params, new TextHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res) {
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String res, Throwable t) {
            }
        });
    }


    /**
     * Each attribution getter returns the empty string when its key has not been stored, so the
     * query strings then carry an empty value such as "pubid=".
     */
    public static String getPublisherId(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("pbid","");
    }
    public static String getSubId(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("subid","");
    }
    public static String getPlacement(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("placement","");
    }

    public static String getLocalIpv4Address() {
        try {
            List<NetworkInterface> nilist = Collections.list(NetworkInterface.getNetworkInterfaces());

            if (nilist.size() > 0) {

                for (NetworkInterface ni : nilist) {

                    List<InetAddress> ialist = Collections.list(ni.getInetAddresses());

                    if (ialist.size() > 0) {

                        for (InetAddress address : ialist) {

                            if (!address.isLoopbackAddress()) {

                                String result = address.getHostAddress();

                                final boolean isIPv4 = InetAddressUtils.isIPv4Address(result);

                                if (isIPv4)

                                    return result;

                            }

                        }

                    }

                }

            }

        } catch (SocketException e) {

        }

        return "0.0.0.0";

    }

    /**
     * Returns a URL-encoded object string with keys u, uc, pdid, pbid, subid, pcmt and ss,
     * creating and storing the identity first if it is missing. Values are placed between quotes
     * without escaping. Encoding is applied to the whole text, so the opening {"u": " becomes
     * %7B%22u%22%3A+%22, with the space turned into +.
     */
    public static String getTypeParam(Context context, String src){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        String storedUUID = getUUID(pref);
        String userClass = pref.getString("key_userclass", null);

        if (TextUtils.isEmpty(storedUUID) || TextUtils.isEmpty(userClass)) {
            storedUUID = UUID.randomUUID().toString().replaceAll("-", "");
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            userClass = String.format(Locale.US, "%d%02d%02d", year, month, day);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("key_uuid", storedUUID);
            edit.putString("key_userclass", userClass);
            edit.commit();
        }
        return URLEncoder.encode("{\"u\": " + "\"" + storedUUID + "\""+
                ",\"uc\":" + "\"" + userClass + "\""+
                ",\"pdid\":\"" + Utils.getProductId() + "\"" +
                ",\"pbid\":\"" + Utils.getPublisherId(context) + "\""+
                ",\"subid\":\"" + Utils.getSubId(context) + "\""+
                ",\"pcmt\":\"" + Utils.getPlacement(context) + "\""+
                ",\"ss\":\"" + src + "\"}");
    }

    /**
     * Returns null when no id has been stored; every caller except getTypeParamShort treats that
     * as a reason to create a new identity.
     */
    private static String getUUID(SharedPreferences pref) {
        return pref.getString("key_uuid", null);
    }

    public static String getEventParams(Context context)
    {
        // Defaults to a string that starts with "?", ready to begin a query.
        return getEventParams(context, false);
    }


    /**
     * Returns the shared identity, attribution, app and device parameters as one query fragment.
     * With ampersandFirst true it begins "&uuid=" so it can follow an existing query; otherwise it
     * begins "?uuid=". Unlike the tracked events it carries no event name, remote-config values or
     * source. A missing identity is created and committed here as well.
     */
    public static String getEventParams(Context context, boolean ampersandFirst)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        String storedUUID = getUUID(pref);
        String userClass = pref.getString("key_userclass", null);
        String versionName = "2.3.0";
        if (TextUtils.isEmpty(storedUUID) || TextUtils.isEmpty(userClass)) {
            storedUUID = UUID.randomUUID().toString().replaceAll("-", "");
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            userClass = String.format(Locale.US, "%d%02d%02d", year, month, day);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("key_uuid", storedUUID);
            edit.putString("key_userclass", userClass);
            edit.commit();
        }

        String osVersion = System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
        String OS_API_Level = Integer.toString(android.os.Build.VERSION.SDK_INT);
        String Device = URLEncoder.encode(android.os.Build.DEVICE);
        String Model = URLEncoder.encode(android.os.Build.MODEL);
        String Product = URLEncoder.encode(android.os.Build.PRODUCT);
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        String strScreenHeight = Integer.toString(screenHeight);
        String strScreenWidth = Integer.toString(screenWidth);

        return (ampersandFirst ? "&" : "?") + "uuid=" + storedUUID + "&userclass=" + userClass +
                "&pubid=" + Utils.getPublisherId(context) +
                "&subid=" + Utils.getSubId(context) +
                "&placement=" + Utils.getPlacement(context) +
                "&productid=" + Utils.getProductId() +
                "&appname=" + "SMSLauncher" +
                "&src=" + "SMSLauncher" +
                "&appversion=" + versionName +
                "&OS_API_Level=" + OS_API_Level +
                "&Device=" + Device +
                "&deviceModel=" + Model +
                "&deviceProduct=" + Product +
                "&screenWidth=" + strScreenWidth +
                "&screenHeight=" + strScreenHeight;
    }

    /**
     * Holds the same fifteen key/value pairs as getEventParams, as a HashMap with no defined
     * order. Device, deviceModel and deviceProduct are already URL-encoded, and productid is
     * stored as a boxed Integer while every other value is a String.
     */
    public static Map<String, Object> getEventParamsMap(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        String storedUUID = getUUID(pref);
        String userClass = pref.getString("key_userclass", null);
        String versionName = "2.3.0";
        if (TextUtils.isEmpty(storedUUID) || TextUtils.isEmpty(userClass)) {
            storedUUID = UUID.randomUUID().toString().replaceAll("-", "");
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            userClass = String.format(Locale.US, "%d%02d%02d", year, month, day);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("key_uuid", storedUUID);
            edit.putString("key_userclass", userClass);
            edit.commit();
        }

        String osVersion = System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
        String OS_API_Level = Integer.toString(android.os.Build.VERSION.SDK_INT);
        String Device = URLEncoder.encode(android.os.Build.DEVICE);
        String Model = URLEncoder.encode(android.os.Build.MODEL);
        String Product = URLEncoder.encode(android.os.Build.PRODUCT);
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        String strScreenHeight = Integer.toString(screenHeight);
        String strScreenWidth = Integer.toString(screenWidth);

        Map<String, Object> result = new HashMap<>();
        result.put("uuid", storedUUID);
        result.put("userclass", userClass);
        result.put("pubid", Utils.getPublisherId(context));
        result.put("subid", Utils.getSubId(context));
        result.put("placement", Utils.getPlacement(context));
        result.put("productid", Utils.getProductId());
        result.put("appname", "SMSLauncher");
        result.put("src", "SMSLauncher");
        result.put("appversion", versionName);
        result.put("OS_API_Level", OS_API_Level);
        result.put("Device", Device);
        result.put("deviceModel", Model);
        result.put("deviceProduct", Product);
        result.put("screenWidth", strScreenWidth);
        result.put("screenHeight", strScreenHeight);

        return result;
    }
    
    /**
     * Points a server address at the server in the default preferences' {@code server_url}
     * setting, when one is set: its scheme and host replace the address's own, path and query
     * stay. Without the setting the address is returned as it is.
     */
    public static String serverUrl(Context context, String url) {
        // Without a server_url setting, or when the address has no "://", the input comes back
        // unchanged.
        String server = PreferenceManager.getDefaultSharedPreferences(context).getString("server_url", null);
        int scheme = url.indexOf("://");
        if (TextUtils.isEmpty(server) || scheme < 0) {
            return url;
        }
        // Scanning starts just past "://" and stops at the first '/', '?' or '#', or at the end.
        // If "://" sits at index 5, the scan begins at index 8 and skips the host and any port; an
        // address with no path yields an empty tail, so the result is the server value alone.
        int end = scheme + 3;
        while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
            end++;
        }
        // The server value is prepended exactly as stored, so it must carry its own scheme and
        // should not end with '/' if the tail starts with one.
        return server + url.substring(end);
    }

    /**
     * Fixed value sent as productid or pdid by every builder in this class.
     */
    public static int getProductId(){
        return 10070;
    }

    public static String getDomainName(String url) {
        boolean ssl = url.startsWith("https://");
        // The search for '/' starts at index 8 for every URL. For an http URL that index already
        // lies inside the host, so the first slash found still ends the host and the path is cut
        // off before parsing.
        int slash = url.indexOf('/', "https://".length());
        if (slash != -1) url = url.substring(0, slash);

        String domain = null;

        try {
            URI uri = new URI(url);
            domain = uri.getHost();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        String result;
        if (domain == null || domain.isEmpty()) {
            result = url; //some weird url, don't process
        } else if (ssl) {
            result = "https://" + domain;
        } else {
            result = domain.startsWith("www.") ? domain.substring(4) : domain;
        }
        return result;
    }

    /**
     * Builds "u:<id>;uc:<stamp>;pdid:<product>" from the stored values without creating an
     * identity, so before any other builder has run both values appear as the text null. The
     * result is not URL-encoded, and src does not appear in it.
     */
    public static String getTypeParamShort(Context context, String src) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        String storedUUID = getUUID(pref);
        String userClass = pref.getString("key_userclass", null);

        return "u:" + storedUUID + ";" + "uc:" + userClass+ ";" +
                "pdid:" + Utils.getProductId();
    }
}
