/*
 * Drives the weather page of MainLauncher end to end under Robolectric. Each test starts the
 * launcher with or without location permission, moves to the custom content screen and finds the
 * WeatherView in the window's view tree. Location comes from the shadow LocationManager, seeded in
 * setUp with a New York network fix, and a test can answer the page controller's geocoder and
 * simulate new fixes. Because loaders run on other threads, waitUntil alternates real sleeps with
 * idling the main looper until a condition holds or 10 s pass. Tracked events are read back from
 * StandInServer, which setUp clears.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldaren.rocketl.FeedWaits;
import com.veldaren.rocketl.MainLauncher;
import com.veldaren.rocketl.ads.FeaturedContent;
import com.veldaren.rocketl.ads.TrendingKeywordsManager;
import com.veldaren.rocketl.search.RMTagView;
import com.veldaren.rocketl.search.adapter.FeedAdMediated;
import com.veldaren.rocketl.search.adapter.FeedBuzz;
import com.veldaren.rocketl.search.adapter.SearchItem;
import com.xdev.messenger.plus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The weather page (-302) in MainLauncher with the Aeris, location and Realm stand-ins: the
 * device starts in New York; the host's geocoder answers what a test gives it.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherViewTest {
    /**
     * Both location permissions, granted together before a permitted start and compared as a set
     * with the permission request.
     */
    private static final String[] PERMS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private Application app;
    private StandInServer server;
    private MainLauncher launcher;
    private WeatherView page;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.startFor(app);
        // Clearing here means counts such as exactly one location_permission_granted only see this
        // test's events.
        server.clearEvents();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The page's start location; the 70°F readings the tests expect are what the page shows
        // for it.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(40.71, -74.01));
    }

    @Test
    public void withoutPermissionStartViewRequestsItAndGrantShowsTabs() {
        // Without permission the start container is shown instead of the tabs, and start() does
        // not wait for a temperature.
        start(false);
        View startView = page.findViewById(R.id.start_container);
        assertEquals(View.VISIBLE, startView.getVisibility());

        page.findViewById(R.id.weather_start_btn).performClick();
        // The button asks for both permissions with request code 124; the set comparison ignores
        // their order.
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        assertEquals(124, request.requestCode);
        assertEquals(new HashSet<>(Arrays.asList(PERMS)), new HashSet<>(Arrays.asList(request.requestedPermissions)));

        // Granting in the shadow application first means any permission check made while handling
        // the result sees them granted; each 0 in the result array is
        // PackageManager.PERMISSION_GRANTED, one per requested permission.
        shadowOf(app).grantPermissions(PERMS);
        launcher.onRequestPermissionsResult(124, request.requestedPermissions, new int[]{0, 0});
        idle();
        assertEquals(View.GONE, startView.getVisibility());
        ViewPager pager = (ViewPager) page.findViewById(R.id.weather_viewpager);
        // Three tabs, where index 2 is the ten-day tab that other tests switch to.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("10 Days", pager.getAdapter().getPageTitle(2));
        assertEquals("70°F", text(R.id.today_weather_temp_tv));
        assertEquals(1, server.events("location_permission_granted").size());
        assertEquals("weather_widget", server.events("app_impression").get(0).get("eventsource"));
    }

    @Test
    public void todayShowsObservationFollowsLocationUpdatesAndPagesItsFeed() throws Exception {
        // start(true) has already waited until today's temperature text is non-empty.
        start(true);
        assertEquals("70°F", text(R.id.today_weather_temp_tv));
        assertEquals("Feels like 68°F", text(R.id.today_weather_feel_tv));
        assertEquals("Sunny", text(R.id.today_weather_iconsub_tv));
        assertEquals(R.drawable.ic_weather_sunny, iconRes(R.id.today_weather_icon_iv));
        assertFalse(text(R.id.today_weather_date_tv).isEmpty());

        // a location update (the 5-minute updates) moves the page to London; the geocoder names it
        Address london = new Address(Locale.UK);
        london.setLocality("London");
        // The geocoder is a field of the page's weather controller; its shadow returns this one
        // London address to the lookups that follow.
        shadowOf(page.weatherController.geocoder).setFromLocation(Collections.singletonList(london));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // simulateLocation hands the fix to registered listeners in place of the page's periodic
        // updates; waitFor then idles until the location label changes.
        shadowOf(lm).simulateLocation(location(51.5, -0.12));
        waitFor("London", R.id.today_weather_location_tv);
        assertEquals("59°F", text(R.id.today_weather_temp_tv));
        assertEquals("Feels like 57°F", text(R.id.today_weather_feel_tv));

        // the feed: featured content page then an ad card; scrolling to its end appends page 2
        final TodayWeatherFragment today = fragment(TodayWeatherFragment.class);
        // This is the fragment's live list, so the conditions below see it grow as loaders add to
        // it.
        final List<SearchItem> items = today.getFeedItems();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Page one is complete once its last item is the mediated ad card.
                return !items.isEmpty() && items.get(items.size() - 1) instanceof FeedAdMediated;
            }
        });
        final int before = items.size();
        // The recorder is registered before scrolling so it only captures the page-two
        // notifications.
        final List<String> seen = observe(today.recyclerView.getAdapter());
        // Reaching the last item is the end of the feed, which loads page 2.
        today.recyclerView.scrollToPosition(before - 1);
        idle();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return items.size() > before;
            }
        });
        // Page two adds a block of content and then one ad, so the trailing 1 is the ad. For
        // example, with before = 11 and 16 items after loading, added is 4.
        int added = items.size() - before - 1;
        assertTrue(items.get(before) instanceof FeaturedContent);
        assertTrue(items.get(items.size() - 1) instanceof FeedAdMediated);
        // With that example the adapter must report 'range 11+4' then 'insert 15' and no change
        // events.
        assertEquals(Arrays.asList("range " + before + "+" + added, "insert " + (before + added)), seen);
        // The adapter's count must match the live list, so no insert went unreported.
        assertEquals(items.size(), today.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void lateBuzzWordsJoinTheFeedWithoutRepeatingPageOne() throws Exception {
        start(true);
        TrendingKeywordsManager tkm = TrendingKeywordsManager.getInstance();
        // no words cached yet when the feed starts (as at a first start): they come after page 1
        Field words = TrendingKeywordsManager.class.getDeclaredField("buzzWordAds");
        words.setAccessible(true);
        ((List<?>) words.get(tkm)).clear();
        tkm.reportClick(0);
        // Built with null and observed only through its buzzWordsLoaded, featuredContentLoaded and
        // items fields.
        final WeatherFeedController feed = new WeatherFeedController(null);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return feed.buzzWordsLoaded && feed.featuredContentLoaded;
            }
        });
        // Extra idle time lets a late insert or a repeated page settle before checking.
        idleFor(500);
        // Words that arrive after page one still become the feed's first item, and page one's ad
        // appears once.
        assertTrue(feed.items.get(0) instanceof FeedBuzz);
        assertEquals(1, count(feed.items, FeedAdMediated.class));
        List<String> ids = new ArrayList<>();
        // Each featured content id must occur once; repeating page one would add its ids a second
        // time.
        for (SearchItem item : feed.items) {
            if (item instanceof FeaturedContent) {
                assertFalse(ids.contains(((FeaturedContent) item).contentId));
                ids.add(((FeaturedContent) item).contentId);
            }
        }
        // Some featured content must be present, otherwise the uniqueness check would pass on
        // nothing.
        assertFalse(ids.isEmpty());
    }

    @Test
    public void feedDropsTagTapsWithoutPositionAndHidesMissingImages() throws Exception {
        FeedWaits.loadAds();
        start(true);
        TodayWeatherFragment today = fragment(TodayWeatherFragment.class);
        final RecyclerView feed = today.recyclerView;
        final List<SearchItem> items = today.getFeedItems();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until row 0 is bound, is the buzz row, and page one has ended with its ad.
                return feed.findViewHolderForAdapterPosition(0) != null && items.get(0) instanceof FeedBuzz
                        && items.get(items.size() - 1) instanceof FeedAdMediated;
            }
        });
        // a tag tapped while the list is being rebuilt (no adapter position) is dropped
        RMTagView tags = (RMTagView) feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.search_tagview);
        // After notifyDataSetChanged, bound holders have no adapter position until the next
        // layout, and the click comes before any idle. The test passes only if the tap is ignored
        // without throwing.
        feed.getAdapter().notifyDataSetChanged();
        tags.getChildAt(0).performClick();

        // a Taboola row and an article, neither with an image, each after an article with one
        FeedWaits.assertRowsWithoutImageHideIt(feed, items);
    }

    @Test
    public void tomorrowShowsForecastPeriodOne() {
        start(true);
        // The expected date comes from a New York calendar one day ahead with its hour set to 7,
        // formatted as full month name and two-digit day.
        TimeZone newYork = TimeZone.getTimeZone("America/New_York");
        Calendar tomorrow = Calendar.getInstance(newYork);
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat format = new SimpleDateFormat("MMMM dd", Locale.US);
        tomorrow.set(Calendar.HOUR_OF_DAY, 7);
        // Waiting on the temperature first ensures the forecast is bound before the other fields
        // are read.
        waitFor("70°F", R.id.tomorrow_weather_temp_tv);
        assertEquals("Tomorrow, " + format.format(tomorrow.getTime()), text(R.id.tomorrow_weather_date_tv));
        assertEquals("Max 75°F • Min 63°F", text(R.id.tomorrow_weather_hi_lo_tv));
        assertEquals("Feels like 70°F", text(R.id.tomorrow_weather_feel_tv));
        assertEquals("Partly Cloudy", text(R.id.tomorrow_weather_iconsub_tv));
        assertEquals(R.drawable.ic_weather_pcloudy, iconRes(R.id.tomorrow_weather_icon_iv));
    }

    @Test
    public void tenDaysListsOneRowPerDayFromToday() {
        start(true);
        ((ViewPager) page.findViewById(R.id.weather_viewpager)).setCurrentItem(2, false);
        final RecyclerView list = (RecyclerView) page.findViewById(R.id.forecast_rv);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 10;
            }
        });
        // One more idle lets the list lay out rows so findViewByPosition finds them.
        idle();
        View first = list.getLayoutManager().findViewByPosition(0);
        assertEquals("Today", ((TextView) first.findViewById(R.id.forecast_date_tv)).getText().toString());
        assertEquals("Sunny", ((TextView) first.findViewById(R.id.forecast_weather_tv)).getText().toString());
        assertEquals("73°F", ((TextView) first.findViewById(R.id.forecast_hi_tv)).getText().toString());
        assertEquals("55°F", ((TextView) first.findViewById(R.id.forecast_lo_tv)).getText().toString());
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
        day.add(Calendar.DAY_OF_MONTH, 1);
        day.set(Calendar.HOUR_OF_DAY, 7);
        String second = ((TextView) list.getLayoutManager().findViewByPosition(1).findViewById(R.id.forecast_date_tv)).getText().toString();
        // Later rows show weekday, month and day, formatted in the default locale, unlike row 0's
        // Today.
        assertEquals(new SimpleDateFormat("EEEE, MMMM dd", Locale.getDefault()).format(day.getTime()), second);
    }

    @Test
    public void addedPlaceIsSavedListedAndChosen() {
        start(true);
        row("Add New Location").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(launcher).getNextStartedActivityForResult();
        // Adding a place opens a picker for a result with request code 125; the result carries id,
        // name, lat and lng extras.
        assertEquals(125, picker.requestCode);
        Intent picked = new Intent().putExtra("id", "berlin-1").putExtra("name", "Berlin")
                .putExtra("lat", 52.5).putExtra("lng", 13.4);
        // Delivering RESULT_OK saves Berlin and shows a confirmation toast.
        shadowOf(launcher).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        idle();
        assertEquals("Berlin added to your locations.", ShadowToast.getTextOfLatestToast());

        CheckedTextView berlin = (CheckedTextView) row("Berlin");
        // Choosing Berlin moves the page to it (64°F), checks its row and unchecks the
        // current-location row.
        berlin.performClick();
        idle();
        waitFor("64°F", R.id.today_weather_temp_tv);
        assertTrue(((CheckedTextView) row("Berlin")).isChecked());
        assertFalse(((CheckedTextView) row("Use Current Location")).isChecked());

        row("Use Current Location").performClick();
        waitFor("70°F", R.id.today_weather_temp_tv);

        // kept in Realm: the next start lists it again
        start(true);
        assertEquals("Berlin", ((TextView) row("Berlin")).getText().toString());
    }

    @Test
    public void chosenUnitShowsOnEveryTabAndIsKept() {
        start(true);
        // a redraw request fetches the location again; the tabs keep hearing the settings
        page.invalidate();
        idle();
        // Choosing °C converts every tab, rounding to the nearest degree: 70°F gives 21°C, 68°F
        // gives 20°C, and tomorrow's 75/63 gives 24/17.
        row("°C").performClick();
        waitFor("21°C", R.id.today_weather_temp_tv);
        assertEquals("Feels like 20°C", text(R.id.today_weather_feel_tv));
        waitFor("Max 24°C • Min 17°C", R.id.tomorrow_weather_hi_lo_tv);
        assertTrue(((CheckedTextView) row("°C")).isChecked());

        // A new start shows °C at once, so the chosen unit was stored.
        start(true);
        assertEquals("21°C", text(R.id.today_weather_temp_tv));
        ((ViewPager) page.findViewById(R.id.weather_viewpager)).setCurrentItem(2, false);
        final RecyclerView list = (RecyclerView) page.findViewById(R.id.forecast_rv);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 10;
            }
        });
        idle();
        View first = list.getLayoutManager().findViewByPosition(0);
        // The ten-day high of 73°F (22.8°C) rounds to 23°C.
        assertEquals("23°C", ((TextView) first.findViewById(R.id.forecast_hi_tv)).getText().toString());
    }

    /** Starts MainLauncher (with or without location permission) and shows the weather page. */
    private void start(boolean permitted) {
        if (permitted) {
            shadowOf(app).grantPermissions(PERMS);
        }
        launcher = Robolectric.buildActivity(MainLauncher.class).setup().get();
        launcher.moveToCustomContentScreen(-302L, false);
        idle();
        // find searches the decor view depth-first and returns null if no WeatherView is attached.
        page = find(launcher.getWindow().getDecorView(), WeatherView.class);
        if (permitted) {
            // With permission, waiting for the temperature lets tests read today's values at once.
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return !text(R.id.today_weather_temp_tv).isEmpty();
                }
            });
        }
    }

    private static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Stamped with the current time rather than left at zero.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Returns the first fragment of the type among the launcher's fragments, and fails the test if
     * there is none.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment fragment : launcher.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private String text(int id) {
        View view = page.findViewById(id);
        // An empty string when the view is absent lets wait conditions poll before the tabs exist.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    private int iconRes(int id) {
        // Icons are compared by the resource id the shadow drawable was created from.
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The settings row showing this text. */
    private View row(String label) {
        // Only rows currently attached as children are searched, so the row must be laid out; a
        // row is either a TextView or holds text1.
        RecyclerView settings = (RecyclerView) page.findViewById(R.id.weather_location_rv);
        for (int i = 0; i < settings.getChildCount(); i++) {
            View child = settings.getChildAt(i);
            TextView text = child instanceof TextView ? (TextView) child : (TextView) child.findViewById(android.R.id.text1);
            if (label.equals(text.getText().toString())) {
                return child;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /**
     * Records notifications as strings: an insert of one item after earlier notifications becomes
     * 'insert start', any other insert becomes 'range start+count', and a change becomes 'change
     * start'.
     */
    private static List<String> observe(RecyclerView.Adapter<?> adapter) {
        final List<String> seen = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                seen.add(count == 1 && !seen.isEmpty() ? "insert " + start : "range " + start + "+" + count);
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                seen.add("change " + start);
            }
        });
        return seen;
    }

    private static int count(List<SearchItem> items, Class<?> type) {
        int n = 0;
        for (SearchItem item : items) {
            n += type.isInstance(item) ? 1 : 0;
        }
        return n;
    }

    /**
     * Depth-first search that returns the first view of the type, or null.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void waitFor(final String expected, final int id) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(text(id));
            }
        });
        // Asserting after a timeout makes the failure show the expected and actual text.
        assertEquals(expected, text(id));
    }

    /** Idles the main looper until the condition holds or 10 s pass (loaders run on threads). */
    private static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call() && System.currentTimeMillis() < end) {
                idleFor(20);
            }
        } catch (Exception e) {
            // An exception from the condition fails the test.
            throw new AssertionError(e);
        }
    }

    private static void idleFor(long ms) {
        try {
            // The real sleep gives background loader threads time before the main looper runs
            // their posted results.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
        idle();
    }

    private static void idle() {
        // Advances the main looper clock by 50 ms and runs the tasks due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }
}
