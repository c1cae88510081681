/*
 * Builds the rows of a scrolling feed from a list of search items that the host supplies, mapping
 * each item's class to a numeric view type, creating a matching holder, and then filling that
 * holder in a bind method. Keyword rows become colored tag chips. Their draw and click listeners
 * look up the row's FeedBuzz by adapter position to record impressions and clicks, and a click
 * opens the in-app browser. Article rows show text, an image loaded with Glide and a reformatted
 * date. Mediated rows move a prebuilt ad view into their card, and app rows pass a list to a
 * nested horizontal adapter.
 */
package com.veldaren.rocketl.customcontent.weather;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cunoraz.tagview.Tag;
import com.google.common.collect.ImmutableMap;
import com.veldaren.rocketl.LauncherApp;
import com.veldaren.rocketl.ads.BuzzWordAd;
import com.veldaren.rocketl.ads.FeaturedContent;
import com.veldaren.rocketl.ads.TrendingKeywordsManager;
import com.veldaren.rocketl.browser.BrowserActivity;
import com.veldaren.rocketl.customcontent.email.FeedInterface;
import com.veldaren.rocketl.search.RMTagView;
import com.veldaren.rocketl.search.SearchActivity;
import com.veldaren.rocketl.search.adapter.FeedAdMediated;
import com.veldaren.rocketl.search.adapter.FeedAdMob;
import com.veldaren.rocketl.search.adapter.FeedApps;
import com.veldaren.rocketl.search.adapter.FeedBuzz;
import com.veldaren.rocketl.search.adapter.FeedFlurry;
import com.veldaren.rocketl.search.adapter.FeedTaboola;
import com.veldaren.rocketl.search.adapter.LinearAppAdapter;
import com.veldaren.rocketl.search.adapter.SearchItem;
import com.veldaren.rocketl.util.ImageUtils;
import com.veldaren.rocketl.util.Utils;
import com.xdev.messenger.plus.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Adapter for the weather feed list. Row data comes from feedHost.getFeedItems(), read fresh
 * at every call, so that list's size and order define the adapter positions.
 */
public class WeatherFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Parses an item's timestamp text into a Date, which SIMPLE_DATE_FORMAT then renders as
     * month/day/year. Both formatters are static, so every adapter instance shares the same two
     * objects. Locale.US keeps parsing and output independent of the device language.
     */
    public static final SimpleDateFormat DATE_PARSE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss", Locale.US);
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    LayoutInflater layoutInflater;
    TimeZone tz = TimeZone.getDefault();
    Calendar now = Calendar.getInstance();
    private FeedInterface feedHost;
    /**
     * One LayoutParams object is reused for every ad view added in bindMediatedAd. The constructor
     * sets its gravity to center, so an ad smaller than its card sits in the middle instead of the
     * top-left corner.
     */
    FrameLayout.LayoutParams mediatedAdLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * The inflater comes from the application context rather than from the RecyclerView's context,
     * so inflated rows take the application's theme.
     */
    public WeatherFeedAdapter(FeedInterface feedHost) {
        this.feedHost = feedHost;

        this.layoutInflater = LayoutInflater.from(LauncherApp.application);
        mediatedAdLayoutParams.gravity = Gravity.CENTER;
    }

    /**
     * Turns the number from getItemViewType into a holder: 1 is the mediated card, 2 the apps row,
     * 3 the tag chips, 5 a FlurryHolder on the taboola layout, and 6 the featured layout that both
     * FeedTaboola and FeaturedContent use. The tag listeners are attached once here rather than in
     * bind. They therefore cannot capture an item and must look the item up at event time.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        switch (viewType) {
            case 2:
                return new AppsHolder(layoutInflater.inflate(R.layout.layout_search_feed_apps, parent, false));

            case 1:
                return new MediatedAdHolder(layoutInflater.inflate(R.layout.layout_search_feed_fbad, parent, false));

            case 3:
                final BuzzHolder buzzHolder = new BuzzHolder(layoutInflater.inflate(R.layout.layout_search_feed_buzz, parent, false));
                buzzHolder.rmTagView.setTagDrawnListener(new RMTagView.OnTagDrawnListener() {
                    @Override
                    public void onTagDrawn(Tag tag, int position) {
                        // Between drawing and this callback the holder may be recycled or its row
                        // removed. NO_POSITION signals that case, and the lookup is skipped
                        // instead of reading a wrong index.
                        int adapterPosition = buzzHolder.getAdapterPosition();
                        if (adapterPosition == RecyclerView.NO_POSITION) return;

                        // Only FeedBuzz items get view type 3, so the item at this holder's
                        // position is expected to be a FeedBuzz.
                        FeedBuzz feedBuzz = (FeedBuzz) feedHost.getFeedItems().get(adapterPosition);
                        // The tag view reports the chip's index. The bound check skips chips whose
                        // index runs past the current list. For example, with 5 chips drawn
                        // earlier and a list that now holds 3 words, indices 3 and 4 are ignored.
                        if (position < feedBuzz.buzzWords.size()) {
                            BuzzWordAd buzzWordAd = feedBuzz.buzzWords.get(position);
                            // The event source falls back to tag_view_weather_feed when the host
                            // reports no open source, while the location argument is always that
                            // string.
                            buzzWordAd.callImpression(getOpenSource() != null ? getOpenSource() : "tag_view_weather_feed", "tag_view_weather_feed");
                        }
                    }
                });
                buzzHolder.rmTagView.setOnTagClickListener(new RMTagView.OnTagClickListener() {
                    @Override
                    public void onTagClick(Tag tag, int position) {
                        int adapterPosition = buzzHolder.getAdapterPosition();
                        if (adapterPosition == RecyclerView.NO_POSITION) return;

                        FeedBuzz feedBuzz = (FeedBuzz) feedHost.getFeedItems().get(adapterPosition);
                        if (position < feedBuzz.buzzWords.size()) {
                            BuzzWordAd buzzWordAd = feedBuzz.buzzWords.get(position);
                            // A chip without a click URL does nothing on tap: it sends no click
                            // report, no tracked event and no browser launch.
                            if (!TextUtils.isEmpty(buzzWordAd.clickUrl)) {
                                Map<String, String> map = new HashMap<>();
                                map.put("event_location", "tag_view_weather_feed");

                                TrendingKeywordsManager.getInstance().reportClick(buzzWordAd);
                                // The fallback source here is search_activity_tag, which differs
                                // from the fallback used for the impression and for the URL
                                // parameter below.
                                Utils.trackEvent("buzz_word_click", LauncherApp.application, getOpenSource() != null ? getOpenSource() : "search_activity_tag", map, false);
                                // Keeps the click URL's existing query and appends two parameters.
                                // For example, a URL ending in ?q=rain becomes
                                // ?q=rain&eventsource=<source>&eventlocation=tag_view_weather_feed.
                                Uri uri = Uri.parse(buzzWordAd.clickUrl).buildUpon().appendQueryParameter("eventsource", getOpenSource() != null ? getOpenSource() : "tag_view_weather_feed").appendQueryParameter("eventlocation", "tag_view_weather_feed").build();
                                Intent intent = new Intent(LauncherApp.application, BrowserActivity.class);
                                intent.setAction("com.xdev.messenger.plus.action.BROWSER");
                                intent.setData(uri);
                                intent.putExtra("location", "tag_view_weather_feed");
                                // This extra carries the raw open source, so it can be null even
                                // though the URL parameter above used a fallback.
                                intent.putExtra("source", getOpenSource());
                                // The activity is started from the host's activity rather than the
                                // application context, so the intent needs no new-task flag.
                                feedHost.getActivity().startActivity(intent);
                            }
                        }
                    }
                });
                vh = buzzHolder;
                break;
            case 5:
                vh = new FlurryHolder(layoutInflater.inflate(R.layout.layout_search_feed_taboola, parent, false));
                break;
            case 6:
                vh = new FeaturedHolder(layoutInflater.inflate(R.layout.layout_featured_content_view, parent, false));
                break;
        }
        return vh;
    }

    private String getOpenSource() {
        return feedHost.getOpenSource();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the holder's class, not the item's, and casts the item to the type that
        // the holder's view type implies. FeaturedHolder serves two item classes, so that branch
        // checks the item class again to choose between bindTaboola and bindFeatured.
        SearchItem searchItem = feedHost.getFeedItems().get(position);
        if (holder instanceof AdMobHolder) {
            AdMobHolder adMobHolder = (AdMobHolder) holder;
            bindAdMob(adMobHolder, (FeedAdMob) searchItem);
        } else if (holder instanceof AppsHolder) {
            AppsHolder appsHolder = (AppsHolder) holder;
            bindApps(appsHolder, (FeedApps) searchItem);
        } else if (holder instanceof BuzzHolder) {
            BuzzHolder buzzHolder = (BuzzHolder) holder;
            bindBuzz(buzzHolder, (FeedBuzz) searchItem);
        } else if (holder instanceof MediatedAdHolder) {
            MediatedAdHolder mediatedAdHolder = (MediatedAdHolder) holder;
            bindMediatedAd(mediatedAdHolder, (FeedAdMediated) searchItem);
        } else if (holder instanceof FlurryHolder) {
            FlurryHolder flurryHolder = (FlurryHolder) holder;
            bindFlurry(flurryHolder, (FeedFlurry) searchItem);
        } else if (holder instanceof FeaturedHolder) {
            FeaturedHolder featuredHolder = (FeaturedHolder) holder;
            if (searchItem instanceof FeedTaboola) {
                bindTaboola(featuredHolder, (FeedTaboola) searchItem);
            } else if (searchItem instanceof FeaturedContent) {
                bindFeatured(featuredHolder, (FeaturedContent) searchItem);
            }
        }
    }

    /**
     * These numbers must match the cases in onCreateViewHolder. FeedTaboola and FeaturedContent
     * share 6 because both bind into FeaturedHolder.
     */
    @Override
    public int getItemViewType(int position) {
        SearchItem item = feedHost.getFeedItems().get(position);
        if (item instanceof FeedAdMediated) {
            return 1;
        } else if (item instanceof FeedApps) {
            return 2;
        } else if (item instanceof FeedBuzz) {
            return 3;
        } else if (item instanceof FeedFlurry) {
            return 5;
        } else if (item instanceof FeedTaboola ||
                item instanceof FeaturedContent) {
            return 6;
        }

        return -1;
    }

    @Override
    public int getItemCount() {
        return feedHost.getFeedItems().size();
    }

    private void bindAdMob(final AdMobHolder holder, FeedAdMob item) {

    }

    /**
     * Fills a FeaturedHolder from a FeedTaboola. Each text field is set to either its value or an
     * empty string, never left untouched, because a recycled holder would otherwise keep the
     * previous row's text. The ad overlay is shown here and hidden in bindFeatured.
     */
    private void bindTaboola(FeaturedHolder holder, final FeedTaboola taboolaAd) {
        if (taboolaAd == null) {
            // With a null item only the image is hidden. The texts and click listener keep
            // whatever the holder showed for its last row.
            holder.imageView.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(taboolaAd.name)) {
                holder.titleTextView.setText(taboolaAd.name);
            } else {
                holder.titleTextView.setText("");
            }

            if (!TextUtils.isEmpty(taboolaAd.description)) {
                holder.descTextView.setText(taboolaAd.description);
            } else {
                holder.descTextView.setText("");
            }

            if (!TextUtils.isEmpty(taboolaAd.branding)) {
                holder.urlTextView.setText(taboolaAd.branding);
            } else {
                holder.urlTextView.setText("");
            }

            if (!TextUtils.isEmpty(taboolaAd.thumbnailUrl)) {
                holder.imageView.setVisibility(View.VISIBLE);
                // Glide is tied to the application context, so an activity ending does not cancel
                // the load. An exception thrown while starting the request is printed, and binding
                // continues.
                try {
                    Glide.with(LauncherApp.application)
                            .load(taboolaAd.thumbnailUrl)
                            .into(holder.imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                holder.imageView.setVisibility(View.GONE);
            }

            // Any created text that does not match DATE_PARSE_FORMAT leaves the date blank. For
            // example, a date alone, with no T and time after it, throws ParseException and is
            // caught.
            try {
                Date date = DATE_PARSE_FORMAT.parse(taboolaAd.created);
                holder.dateTextView.setText(SIMPLE_DATE_FORMAT.format(date));
            } catch (ParseException e) {
                holder.dateTextView.setText("");
            }

            holder.adOverlay.setVisibility(View.VISIBLE);
            // The listener is replaced on every bind, so a recycled holder opens only its current
            // item's URL. Failures while building or starting the intent are printed and not shown
            // to the user.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(LauncherApp.application, BrowserActivity.class);
                        intent.setAction("com.xdev.messenger.plus.action.BROWSER");
                        intent.setData(Uri.parse(taboolaAd.url));
                        intent.putExtra("source", getOpenSource());
                        feedHost.getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Follows the same blanking and image rules as bindTaboola but reads FeaturedContent fields.
     * It also hides the ad overlay and tracks a click event with the content id before opening
     * clickUrl.
     */
    private void bindFeatured(FeaturedHolder holder, final FeaturedContent content) {
        if (content == null) {
            holder.imageView.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(content.title)) {
                holder.titleTextView.setText(content.title);
            } else {
                holder.titleTextView.setText("");
            }

            if (!TextUtils.isEmpty(content.description)) {
                holder.descTextView.setText(content.description);
            } else {
                holder.descTextView.setText("");
            }

            if (!TextUtils.isEmpty(content.imageUrl)) {
                holder.imageView.setVisibility(View.VISIBLE);
                try {
                    Glide.with(LauncherApp.application)
                            .load(content.imageUrl)
                            .into(holder.imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                holder.imageView.setVisibility(View.GONE);
            }

            try {
                Date date = DATE_PARSE_FORMAT.parse(content.date);
                holder.dateTextView.setText(SIMPLE_DATE_FORMAT.format(date));
            } catch (ParseException e) {
                holder.dateTextView.setText("");
            }

            if (!TextUtils.isEmpty(content.displayUrl)) {
                holder.urlTextView.setText(content.displayUrl);
            } else {
                holder.urlTextView.setText("");
            }

            holder.adOverlay.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event is tracked before the try block, so it is recorded even when the
                    // browser launch that follows fails.
                    Utils.trackEvent("featured_content_clicked", LauncherApp.application, "weather_feed", ImmutableMap.of("content_id", content.contentId), false);
                    try {
                        Intent intent = new Intent(LauncherApp.application, BrowserActivity.class);
                        intent.setAction("com.xdev.messenger.plus.action.BROWSER");
                        intent.setData(Uri.parse(content.clickUrl));
                        intent.putExtra("location", "tag_view_weather_feed");
                        intent.putExtra("source", getOpenSource());
                        feedHost.getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void bindFlurry(FlurryHolder holder, FeedFlurry item) {
    }

    /**
     * The item builds the ad view, and the view may still be attached to the card from an earlier
     * bind. A view can have only one parent, so it is detached first; otherwise addView would
     * throw IllegalStateException.
     */
    private void bindMediatedAd(MediatedAdHolder holder, FeedAdMediated item) {
        View view = item.getAdView(4);
        if (view.getParent() != null) {
            ViewGroup tempVg = (ViewGroup) view.getParent();
            tempVg.removeView(view);
        }

        holder.container.addView(view, mediatedAdLayoutParams);
    }

    /**
     * Chips are built only while the tag view is empty. A holder that is rebound, even with a
     * changed keyword list, keeps the chips it built first, and the listeners map chip indices
     * onto whatever list is current.
     */
    private void bindBuzz(final BuzzHolder holder, final FeedBuzz feedBuzz) {
        List<BuzzWordAd> buzzWordAds = feedBuzz.buzzWords;

        if (holder.rmTagView.getChildCount() == 0) {
            List<Tag> tags = new ArrayList<>();
            for (int i = 0; i < buzzWordAds.size(); i++) {
                BuzzWordAd buzzWordAd = buzzWordAds.get(i);
                // Uppercases only the first character, so "rain radar" becomes "Rain radar".
                // substring(0, 1) requires every keyword to have at least one character.
                Tag tag = new Tag(buzzWordAd.keyword.substring(0, 1).toUpperCase() + buzzWordAd.keyword.substring(1));
                tag.tagTextSize = 14.0f;
                tag.tagTextColor = buzzWordAd.textColor;
                // A keyword without its own background color takes one from
                // SearchActivity.randomColor(). The pressed color below is derived from whichever
                // color was chosen.
                tag.layoutColor = buzzWordAd.bgColor != null ? buzzWordAd.bgColor : SearchActivity.randomColor();
                tag.layoutColorPress = ImageUtils.modifyAlpha(tag.layoutColor, 125);
                tag.radius = 4f;
                tags.add(tag);
            }
            holder.rmTagView.addTags(tags);
        }
    }

    /**
     * The nested adapter is created once in AppsHolder, so binding only hands it this item's app
     * list instead of building a new adapter for each row.
     */
    private void bindApps(AppsHolder holder, FeedApps item) {
        LinearAppAdapter adapter = (LinearAppAdapter) holder.mAppRecycler.getAdapter();
        adapter.setSearchApps(item.mApps);
    }

    private static class AdMobHolder extends RecyclerView.ViewHolder {

        protected AdMobHolder() {
            super(null);
        }
    }

    private static class MediatedAdHolder extends RecyclerView.ViewHolder {
        FrameLayout container;

        public MediatedAdHolder(View itemView) {
            super(itemView);
            // bindMediatedAd adds ad views into this FrameLayout.
            this.container = (FrameLayout) itemView.findViewById(R.id.facebook_card);
        }
    }

    private static class FlurryHolder extends RecyclerView.ViewHolder {
        private final TextView titleTextView;
        private final TextView descTextView;
        private final ImageView imageView;
        private final View card;

        /**
         * Looks up the card, image and text views of the taboola layout once, at creation, instead
         * of on every bind.
         */
        public FlurryHolder(View itemView) {
            super(itemView);
            this.card = itemView.findViewById(R.id.taboola_card);
            this.imageView = (ImageView) itemView.findViewById(R.id.taboola_ad);
            this.titleTextView = (TextView) itemView.findViewById(R.id.taboola_text);
            this.descTextView = (TextView) itemView.findViewById(R.id.taboola_desc);
        }
    }

    private static class BuzzHolder extends RecyclerView.ViewHolder {
        private final TextView titleTextView;
        private final RMTagView rmTagView;
        private final View container;

        public BuzzHolder(View itemView) {
            super(itemView);
            this.rmTagView = (RMTagView) itemView.findViewById(R.id.search_tagview);
            this.rmTagView.setMaxRowCount(2);
            this.container = itemView.findViewById(R.id.tag_containers);
            // #80FFFFFF is white with alpha 0x80, roughly half transparent, behind the chips.
            this.container.setBackgroundColor(Color.parseColor("#80FFFFFF"));
            this.titleTextView = (TextView) itemView.findViewById(R.id.tag_title);
        }
    }

    /**
     * Not static, because its inner adapter needs the enclosing adapter's feedHost.
     */
    private class AppsHolder extends RecyclerView.ViewHolder {
        private final RecyclerView mAppRecycler;

        public AppsHolder(View itemView) {
            super(itemView);
            this.mAppRecycler = (RecyclerView) itemView.findViewById(R.id.apps_rv);
            // The nested list scrolls horizontally and is not reversed. Its adapter is made here
            // once per holder and reused by bindApps.
            this.mAppRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            this.mAppRecycler.setAdapter(new LinearAppAdapter(feedHost));
        }
    }

    /**
     * Shared by bindTaboola and bindFeatured. The visibility of adOverlay is the only view state
     * that the two bind methods set differently.
     */
    private static class FeaturedHolder extends RecyclerView.ViewHolder {
        private TextView titleTextView, descTextView, dateTextView, urlTextView, adOverlay;
        private ImageView imageView;

        public FeaturedHolder(View itemView) {
            super(itemView);

            this.imageView = (ImageView) itemView.findViewById(R.id.imageViewUrl);
            this.titleTextView = (TextView) itemView.findViewById(R.id.textViewHeadline);
            this.descTextView = (TextView) itemView.findViewById(R.id.textViewBody);
            this.dateTextView = (TextView) itemView.findViewById(R.id.textViewDate);
            this.urlTextView = (TextView) itemView.findViewById(R.id.textViewDisplayUrl);
            this.adOverlay = (TextView) itemView.findViewById(R.id.adOverlay);
        }
    }
}
