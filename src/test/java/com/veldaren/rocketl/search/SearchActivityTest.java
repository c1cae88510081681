/*
 * Drives the search screen against a StandInServer that setUp starts for the application before
 * each test, clearing its recorded events and calling AdPlatform.setShow(false). Each test builds
 * SearchActivity through Robolectric, works its suggestion box, search button, mic button or feed
 * RecyclerView, then checks the next started intent, the server's recorded events or
 * HistoryDatabase. Work that finishes off the main thread is awaited with waitUntil, which polls
 * through Waits.until and then drains the main looper so posted UI updates land before the
 * assertions. The helpers are static and package-visible, so other classes in this package can
 * call type, labels, click and loadBuzzwords.
 */
package com.veldaren.rocketl.search;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldaren.rocketl.Waits;
import com.veldaren.rocketl.ads.BuzzWordAd;
import com.veldaren.rocketl.ads.FeaturedContent;
import com.veldaren.rocketl.ads.TrendingKeywordsManager;
import com.veldaren.rocketl.browser.BrowserActivity;
import com.veldaren.rocketl.search.adapter.FeedAdMediated;
import com.veldaren.rocketl.search.adapter.FeedApps;
import com.veldaren.rocketl.search.adapter.FeedBuzz;
import com.veldaren.rocketl.search.adapter.FeedTaboola;
import com.veldaren.rocketl.search.adapter.LinearAppAdapter;
import com.veldaren.rocketl.search.adapter.SearchFeedAdapter;
import com.veldaren.rocketl.search.adapter.SearchItem;
import com.veldaren.rocketl.settings.SettingsItemPresenter;
import com.xdev.messenger.plus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.AdPlatform;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search screen with the stand-in server: suggestions, submitting, history, voice and feed.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /** Featured content items per page of the ad platform stand-in (10 in all). */
    static final int PAGE_SIZE = 4;
    /**
     * Engine prefix stored through PreferenceManager; tests expect the started URL to begin with
     * it followed by the form-encoded query, so "pizza dough" becomes "pizza+dough".
     */
    static final String GOOGLE = "https://www.google.com/search?client=CLIENT_ID&ie=UTF-8&oe=UTF-8&q=";

    private Application app;
    /**
     * Kept from setUp so tests can wait on and read the events it has recorded.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.startFor(app);
        // Events left over from an earlier test could otherwise satisfy a wait on server.events
        // before this test has sent anything.
        server.clearEvents();
        AdPlatform.setShow(false);
    }

    @Test
    public void suggestionsComeInOrderAndEachKindOpensItsTarget() {
        installApp("com.example.photoeditor", "Photo Editor");
        loadBuzzwords();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        AutoCompleteTextView box = activity.findViewById(R.id.et_qsb_search);
        // type returns once the last expected label is in the adapter, so every earlier source has
        // already filled in and the full order can be compared.
        SearchAdapter adapter = type(box, "photo ed", "photo editor");

        // buzzwords (2), sponsored apps, then the lookup: the installed two-word app, Google's
        assertEquals(Arrays.asList("cheap flights", "home insurance", "Photo Studio", "Word Puzzle",
                "Photo Editor", "photo editor"), labels(adapter));
        // Position 5 is the final row from the lookup; its url holds display text rather than an
        // address.
        assertEquals("Search for \"photo editor\"", ((HistoryItem) adapter.getItem(5)).getUrl());

        ShadowActivity shadow = shadowOf(activity);
        // Positions follow the label list above: 4 is the installed app, so its launch intent
        // names that package.
        click(box, 4);
        assertEquals("com.example.photoeditor", shadow.getNextStartedActivity().getComponent().getPackageName());
        // Position 2 is the first sponsored app, opened through a tracking link that carries
        // publisher and ad ids.
        click(box, 2);
        assertTrue(shadow.getNextStartedActivity().getDataString().startsWith("https://tap.apptrack.it/click?pubid=1001&adid=5001"));
        // Position 0 is the first buzzword; its ACTION_VIEW URI carries the suggestion source and
        // the ad id as query parameters.
        click(box, 0);
        Intent buzz = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buzz.getAction());
        assertEquals("qsb_suggestion", buzz.getData().getQueryParameter("eventsource"));
        assertEquals("101", buzz.getData().getQueryParameter("adid"));
    }

    @Test
    public void installedAppsAreSuggestedWhileTheGoogleLookupFails() {
        // a styled label, as an app may have
        SpannableString label = new SpannableString("Tide Tables");
        // Bolds the first four characters, "Tide", so the label reaches the adapter as a Spanned
        // rather than a plain String.
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        installApp("com.example.tides", label);
        // the suggest server is unreachable
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", "http://127.0.0.1:1").commit();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Waits on the app's own label, which has to appear even though the lookup never answers;
        // the loop then checks that no "Search for" row was added.
        SearchAdapter adapter = type((AutoCompleteTextView) activity.findViewById(R.id.et_qsb_search), "tide", "Tide Tables");
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            assertFalse(item instanceof HistoryItem && ((HistoryItem) item).getUrl().startsWith("Search for"));
        }
    }

    @Test
    public void historyIsSuggestedWithGoogleSuggestionsOff() throws Exception {
        HistoryDatabase.getInstance(app).visitHistoryItem("http://garden.example/roses", "Rose garden");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        AutoCompleteTextView box = activity.findViewById(R.id.et_qsb_search);
        set(box.getAdapter(), "mUseGoogle", false);
        type(box, "rose", "Rose garden");
    }

    @Test
    public void submittingSearchesWithTheEngineRecordsHistoryAndTracksGoogleSearches() {
        PreferenceManager.getInstance(app).setSearchEngine(GOOGLE);
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        AutoCompleteTextView box = activity.findViewById(R.id.et_qsb_search);
        box.setText("pizza dough");
        Button button = activity.findViewById(R.id.qsb_search_btn);
        assertEquals("Search", button.getText().toString());
        button.performClick();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The query is form-encoded and followed by a uuid parameter; a type parameter is added
        // further on.
        assertTrue(browser.getDataString().startsWith(GOOGLE + "pizza+dough&uuid="));
        assertTrue(browser.getDataString().contains("&type="));
        assertEquals("quick_search_bar", browser.getStringExtra("location"));
        // Submitting clears the box.
        assertEquals("", box.getText().toString());

        // The search event reaches the server asynchronously, so the test polls for it before
        // reading it.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !server.events("search").isEmpty();
            }
        });
        assertEquals("pizza dough", server.events("search").get(0).get("searchTerm"));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The history row is written in the background; without the wait the lookup below
                // could find nothing.
                return !HistoryDatabase.getInstance(app).findItemsContaining("pizza dough").isEmpty();
            }
        });
        HistoryItem item = HistoryDatabase.getInstance(app).findItemsContaining("pizza dough").get(0);
        assertEquals("pizza dough", item.getTitle());
        // The stored URL is exactly the one opened, uuid and type included, and the row uses the
        // history icon.
        assertEquals(browser.getDataString(), item.getUrl());
        assertEquals(R.drawable.ic_history, item.getImageId());
    }

    @Test
    public void theEngineChosenInLauncherSettingsIsUsedForSearches() {
        // Choosing the engine in launcher settings also writes it where search reads it, which the
        // next line checks.
        new SettingsItemPresenter(app).setEnabledSearchEngine("https://www.bing.com/search?q=");
        assertEquals("https://www.bing.com/search?q=", PreferenceManager.getInstance(app).getSearchEngine());
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.et_qsb_search)).setText("tide times");
        activity.findViewById(R.id.qsb_search_btn).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://www.bing.com/search?q=tide+times&uuid="));
    }

    @Test
    public void aTypedUrlOpensDirectlyInBrowserModeAndIsSearchedOtherwise() {
        PreferenceManager.getInstance(app).setSearchEngine(GOOGLE);
        // With extra_act_as_browser the button reads "Go" and typed addresses open directly
        // instead of being searched.
        Intent intent = new Intent(app, SearchActivity.class).putExtra("extra_act_as_browser", true);
        SearchActivity browserMode = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        AutoCompleteTextView box = browserMode.findViewById(R.id.et_qsb_search);
        box.setText("example.com/news");
        Button button = browserMode.findViewById(R.id.qsb_search_btn);
        assertEquals("Go", button.getText().toString());
        button.performClick();
        Intent opened = shadowOf(browserMode).getNextStartedActivity();
        assertEquals("com.xdev.messenger.plus.action.BROWSER", opened.getAction());
        assertEquals("http://example.com/news", opened.getDataString());
        box.setText("is example.com down");
        button.performClick();
        // Text with spaces is still searched in browser mode, even though it contains a host name.
        assertTrue(shadowOf(browserMode).getNextStartedActivity().getDataString().startsWith(GOOGLE + "is+example.com+down&"));

        SearchActivity searchMode = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((TextView) searchMode.findViewById(R.id.et_qsb_search)).setText("example.com/news");
        searchMode.findViewById(R.id.qsb_search_btn).performClick();
        // Without the extra the same address is searched, the slash encoded as %2F.
        assertTrue(shadowOf(searchMode).getNextStartedActivity().getDataString().startsWith(GOOGLE + "example.com%2Fnews&"));
    }

    @Test
    public void historyKeepsOneRowPerUrlNewestFirstAndAFewAtMost() throws Exception {
        HistoryDatabase db = HistoryDatabase.getInstance(app);
        db.visitHistoryItem("http://dedup.example/a", "Dedup A");
        db.visitHistoryItem("http://dedup.example/b", "Dedup B");
        // Sleeps so the revisit gets a later visit time than B and sorts first in newest-first
        // order.
        Thread.sleep(5);
        db.visitHistoryItem("http://dedup.example/a", "Dedup A again");
        List<HistoryItem> found = db.findItemsContaining("dedup");
        // Two rows for three visits: the revisit of /a replaces its row and title instead of
        // adding one.
        assertEquals(2, found.size());
        assertEquals("Dedup A again", found.get(0).getTitle());
        assertEquals("http://dedup.example/b", found.get(1).getUrl());

        // Eight distinct URLs are written but only five come back; the apostrophe in the titles
        // also goes through the lookup query.
        for (int i = 0; i < 8; i++) {
            db.visitHistoryItem("http://many.example/" + i, "it's many " + i);
        }
        assertEquals(5, db.findItemsContaining("it's many").size());
    }

    @Test
    public void voiceResultIsSearchedWithLocationVoice() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        activity.findViewById(R.id.qsb_mic_btn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
        assertEquals(122, request.requestCode);

        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("weather radar", "whether radar")));
        // Delivers two recognition results; the first, "weather radar", is the one searched, with
        // location "voice".
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("voice", browser.getStringExtra("location"));
        assertTrue(browser.getDataString().contains("weather+radar"));
    }

    @Test
    public void feedShowsBuzzwordsAppsAdFeaturedContentAndTaboolaInStepWithItsAdapter() throws Exception {
        // no buzzwords yet (after the start's load): they arrive after the first page
        loadBuzzwords();
        // With the list emptied and the refresh time set to now through reflection, the activity
        // starts without buzzwords, so its first page has no FeedBuzz item until loadBuzzwords
        // runs again below.
        TrendingKeywordsManager tkm = TrendingKeywordsManager.getInstance();
        set(tkm, "buzzWordAds", new ArrayList<BuzzWordAd>());
        set(tkm, "lastKeywordsRefresh", System.nanoTime());
        final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        final RecyclerView list = activity.findViewById(R.id.search_feed_rv);
        // Net count of rows announced to the adapter (inserted minus removed); comparing it with
        // items.size() shows that every list change was also reported, so RecyclerView never sees
        // a stale count.
        final int[] announced = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            public void onItemRangeInserted(int start, int count) {
                announced[0] += count;
            }

            public void onItemRangeRemoved(int start, int count) {
                announced[0] -= count;
            }
        });
        // Reset after registering so counting starts from the list as it already stands.
        announced[0] = activity.getFeedItems().size();
        final List<SearchItem> items = activity.getFeedItems();
        // Waits for the first featured content page and exactly four FeedTaboola items.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return count(items, FeaturedContent.class) > 0 && count(items, FeedTaboola.class) == 4;
            }
        });
        // Without buzzwords the apps row leads, followed by the first ad card.
        assertTrue(items.get(0) instanceof FeedApps);
        assertTrue(items.get(1) instanceof FeedAdMediated);

        // Loading buzzwords inserts a FeedBuzz row at the top while the apps row stays single.
        loadBuzzwords();
        assertTrue(items.get(0) instanceof FeedBuzz);
        assertEquals(1, count(items, FeedApps.class));
        assertPagesEachFollowedByAnAd(items);
        assertEquals(items.size(), announced[0]);

        // scrolling to the end loads the next pages, each with an ad card after it
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                list.scrollToPosition(items.size() - 1);
                return count(items, FeaturedContent.class) == 10;
            }
        });
        assertPagesEachFollowedByAnAd(items);
        assertEquals(items.size(), announced[0]);

        // a refresh while scrolled away: back at the top the tag row shows the new words
        list.scrollToPosition(0);
        idle();
        BuzzWordAd word = new BuzzWordAd();
        word.keyword = "fresh word";
        list.scrollToPosition(items.size() - 1);
        idle();
        ((FeedBuzz) items.get(0)).buzzWords = Arrays.asList(word);
        list.getAdapter().notifyItemChanged(0);
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup tags = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.search_tagview);
        assertEquals(1, tags.getChildCount());
        // One tag for one word, displayed with its first letter capitalised.
        assertEquals("Fresh word", ((TextView) tags.getChildAt(0)).getText().toString());

        // a card rebound to an item without an image shows none
        SearchFeedAdapter adapter = (SearchFeedAdapter) list.getAdapter();
        // A holder of view type 6 made outside the list; each card item is bound into it right
        // after an item that has a thumbnail, so an image left over from the earlier bind must be
        // hidden.
        RecyclerView.ViewHolder card = adapter.onCreateViewHolder(list, 6);
        ImageView image = card.itemView.findViewById(R.id.imageViewUrl);
        // The loop below needs at least one FeedTaboola with a thumbnail; first stays -1
        // otherwise.
        int first = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof FeedTaboola && ((FeedTaboola) items.get(i)).thumbnailUrl != null) {
                first = i;
                break;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof FeaturedContent || items.get(i) instanceof FeedTaboola) {
                adapter.onBindViewHolder(card, first);
                adapter.onBindViewHolder(card, i);
                // Only a FeedTaboola with a thumbnail URL may show the image; featured content and
                // thumbnail-less items leave it GONE.
                boolean withImage = items.get(i) instanceof FeedTaboola && ((FeedTaboola) items.get(i)).thumbnailUrl != null;
                assertEquals(withImage ? View.VISIBLE : View.GONE, image.getVisibility());
            }
        }

        // an app tapped after its row's list is replaced, before the next layout: nothing opens
        RecyclerView apps = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.apps_rv);
        // The icon view is taken before the row's list is replaced, and clicked before any layout
        // rebinds it.
        View icon = apps.getChildAt(0);
        ((LinearAppAdapter) apps.getAdapter()).setSearchApps(((FeedApps) items.get(1)).mApps);
        icon.performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** Types into the search box and waits for the Google suggestion {@code expected}. */
    static SearchAdapter type(AutoCompleteTextView box, String text, final String expected) {
        // Assumes the box's adapter is a SearchAdapter; the same adapter is returned for reading
        // the finished suggestions.
        final SearchAdapter adapter = (SearchAdapter) box.getAdapter();
        box.setText(text);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return labels(adapter).contains(expected);
            }
        });
        return adapter;
    }

    /**
     * Maps each suggestion to its display text by type: BuzzWordAd gives its keyword, AppItem its
     * appName, and anything else is cast to HistoryItem for its title.
     */
    static List<String> labels(SearchAdapter adapter) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            labels.add(item instanceof BuzzWordAd ? ((BuzzWordAd) item).keyword
                    : item instanceof AppItem ? ((AppItem) item).appName : ((HistoryItem) item).getTitle());
        }
        return labels;
    }

    static void click(AutoCompleteTextView box, int position) {
        // Calls the listener directly with a null parent and view and id 0, so the listener must
        // act on the position alone.
        box.getOnItemClickListener().onItemClick(null, null, position, 0);
    }

    /** Each featured content page is there once, with an ad card after it, plus the first one. */
    static void assertPagesEachFollowedByAnAd(List<SearchItem> items) {
        Set<String> ids = new HashSet<>();
        for (SearchItem item : items) {
            if (item instanceof FeaturedContent) {
                // add returns false for an id already seen, so a page loaded twice fails here.
                assertTrue(ids.add(((FeaturedContent) item).contentId));
            }
        }
        // One ad card per started page plus the first one: 10 ids with PAGE_SIZE 4 give (10 + 3) /
        // 4 = 3 pages, so 4 cards are expected.
        assertEquals(1 + (ids.size() + PAGE_SIZE - 1) / PAGE_SIZE, count(items, FeedAdMediated.class));
    }

    static int count(List<SearchItem> items, Class<?> type) {
        int n = 0;
        for (SearchItem item : items) {
            n += type.isInstance(item) ? 1 : 0;
        }
        return n;
    }

    /**
     * Installs pkg with a non-localized label and a pkg + ".Main" activity under MAIN/LAUNCHER, so
     * queries for launcher activities find it.
     */
    void installApp(String pkg, CharSequence label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Reloads the buzzwords from the ad platform (its "Ads") and waits for them. */
    static void loadBuzzwords() {
        final TrendingKeywordsManager tkm = TrendingKeywordsManager.getInstance();
        final boolean[] loaded = {false};
        // The callback is registered before the load starts so onLoaded cannot be missed, and it
        // unregisters itself so later loads leave this flag alone.
        tkm.register(new TrendingKeywordsManager.Callbacks() {
            public void onLoaded(TrendingKeywordsManager manager) {
                loaded[0] = true;
                tkm.unregister(this);
            }
        });
        // The (Integer) cast selects the overload that takes an Integer; it is called with null
        // before getBuzzWordAds starts the load.
        tkm.reportClick((Integer) null);
        tkm.getBuzzWordAds();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return loaded[0];
            }
        });
    }

    static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at the runtime class, so the field must be declared there
        // and not on a superclass.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(Callable<Boolean> condition) {
        Waits.until(condition);
        // Drains the main looper after the condition holds, so callbacks posted by the awaited
        // work have run before the caller asserts.
        idle();
    }
}
