/*
 * Shows the list returned by the FeedInterface's getFeedItems() as a RecyclerView of mixed cards:
 * app rows, keyword tags, mediated ads and featured stories. getItemViewType maps each SearchItem
 * subtype to a number, onCreateViewHolder inflates the holder for that number, and
 * onBindViewHolder picks a bind method by holder class and casts the item to match. The adapter
 * keeps no copy of the items; count, types and positions are read through searchActivity on every
 * call, and the tag listeners do the same at event time. Taps on keyword tags and featured cards
 * open BrowserActivity with the item's URL.
 */
package com.veldaren.rocketl.search.adapter;

import android.content.Intent;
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

public class SearchFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Both formats are static, so every adapter instance shares them; bind methods parse the
     * item's date string with the first and show it as month/day/year with the second.
     */
    public static final SimpleDateFormat DATE_PARSE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss", Locale.US);
    public static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    LayoutInflater layoutInflater;
    TimeZone tz = TimeZone.getDefault();
    Calendar now = Calendar.getInstance();

    /**
     * One LayoutParams object is reused for every ad view added in bindMediatedAd; the constructor
     * sets its gravity so each ad sits centred in its FrameLayout.
     */
    FrameLayout.LayoutParams mediatedAdLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * The FeedInterface supplies the items, the open source label and the Activity used to start
     * the browser; the inflater comes from the application context, not from that Activity.
     */
    public SearchFeedAdapter(FeedInterface mActivity) {
        this.searchActivity = mActivity;
        this.layoutInflater = LayoutInflater.from(LauncherApp.application);
        mediatedAdLayoutParams.gravity = Gravity.CENTER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        switch (viewType) {
            case 1:
                vh = new MediatedAdHolder(this.layoutInflater.inflate(R.layout.layout_search_feed_fbad, parent, false));
                break;
            case 2:
                vh = new AppsHolder(this.layoutInflater.inflate(R.layout.layout_search_feed_apps, parent, false));
                break;
            case 5:
                vh = new FlurryHolder(this.layoutInflater.inflate(R.layout.layout_search_feed_taboola, parent, false));
                break;
            case 3:
                final BuzzHolder buzzHolder = new BuzzHolder(this.layoutInflater.inflate(R.layout.layout_search_feed_buzz, parent, false));
                // Listeners are attached once, when the holder is created, not on each bind, so
                // they must look up the item currently bound to the holder when the event fires
                // instead of capturing one.
                buzzHolder.rmTagView.setTagDrawnListener(
                        new RMTagView.OnTagDrawnListener() {
                            @Override
                            public void onTagDrawn(Tag tag, int position) {
                                int adapterPosition = buzzHolder.getAdapterPosition();
                                // getAdapterPosition gives -1 when the holder has no current
                                // position, for example while it is being removed; events in that
                                // state are dropped.
                                if(adapterPosition > -1) {
                                    FeedBuzz feedBuzz = (FeedBuzz)searchActivity.getFeedItems().get(adapterPosition);
                                    // The bound keeps get(position) in range.
                                    if(position < feedBuzz.buzzWords.size()) {
                                        BuzzWordAd buzzWordAd = feedBuzz.buzzWords.get(position);
                                        // When getOpenSource() returns null, the fixed
                                        // "tag_view_search_activity" label stands in as the
                                        // impression source.
                                        buzzWordAd.callImpression(getOpenSource() == null ? "tag_view_search_activity" : getOpenSource(), "tag_view_search_activity");
                                    }
                                }
                            }
                        });
                 buzzHolder.rmTagView.setOnTagClickListener(
                        new RMTagView.OnTagClickListener() {
                            @Override
                            public void onTagClick(Tag tag, int position) {
                                int adapterPosition = buzzHolder.getAdapterPosition();
                                if(adapterPosition > -1) {
                                    FeedBuzz feedBuzz = (FeedBuzz)searchActivity.getFeedItems().get(adapterPosition);
                                    if(position < feedBuzz.buzzWords.size()) {
                                        BuzzWordAd buzzWordAd = feedBuzz.buzzWords.get(position);
                                        // A tag whose ad has a null or empty clickUrl does nothing
                                        // when tapped: no click report, no tracking event and no
                                        // browser.
                                        if (!TextUtils.isEmpty(buzzWordAd.clickUrl)) {
                                            Map<String, String> map = new HashMap<>();
                                            map.put("event_location", "tag_view_search_activity");
                                            TrendingKeywordsManager.getInstance().reportClick(buzzWordAd);
                                            Utils.trackEvent("buzz_word_click", LauncherApp.application, getOpenSource() == null ? "search_activity_tag" : getOpenSource(), map, false);
                                            // Two query parameters are appended to clickUrl, so
                                            // any query it already has is kept. The intent's
                                            // "source" extra below gets the raw getOpenSource()
                                            // value, which may be null, unlike the eventsource
                                            // parameter here.
                                            Uri uri = Uri.parse(buzzWordAd.clickUrl).buildUpon().appendQueryParameter("eventsource", getOpenSource() == null ? "tag_view_search_activity" : getOpenSource()).appendQueryParameter("eventlocation", "tag_view_search_activity").build();
                                            Intent intent = new Intent(LauncherApp.application, BrowserActivity.class);
                                            intent.setAction("com.xdev.messenger.plus.action.BROWSER");
                                            intent.setData(uri);
                                            intent.putExtra("location", "tag_view_search_activity");
                                            intent.putExtra("source", getOpenSource());
                                            searchActivity.getActivity().startActivity(intent);
                                        }
                                    }
                                }
                            }
                        });

                vh = buzzHolder;
                break;
            case 6:
                vh = new FeaturedHolder(this.layoutInflater.inflate(R.layout.layout_featured_content_view, parent, false));
        }
        return vh;
    }
    /**
     * Reads the label on each call, so a change on the FeedInterface side shows up in later
     * events.
     */
    private String getOpenSource() {
        return searchActivity.getOpenSource();
    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vh, int position) {
        // The casts below rely on the item at this position being the type getItemViewType
        // reported when the holder was chosen; the two must stay in step.
        SearchItem searchItem = searchActivity.getFeedItems().get(position);

        if (vh instanceof AdMobHolder) {
            AdMobHolder holder = (AdMobHolder) vh;
            FeedAdMob adMob = (FeedAdMob) searchItem;
            bindAdMob(holder, adMob);
        } else if (vh instanceof AppsHolder) {
            AppsHolder holder = (AppsHolder) vh;
            FeedApps apps = (FeedApps) searchItem;
            bindApps(holder, apps);
        } else if (vh instanceof BuzzHolder) {
            BuzzHolder holder = (BuzzHolder) vh;
            FeedBuzz buzz = (FeedBuzz) searchItem;
            bindBuzz(holder, buzz);
        } else if (vh instanceof MediatedAdHolder) {
            MediatedAdHolder holder = (MediatedAdHolder) vh;
            FeedAdMediated ad = (FeedAdMediated) searchItem;
            bindMediatedAd(holder, ad);
        } else if (vh instanceof FlurryHolder) {
            FlurryHolder holder = (FlurryHolder) vh;
            FeedFlurry ad = (FeedFlurry) searchItem;
            bindFlurry(holder, ad);
        } else if (vh instanceof FeaturedHolder) {
            FeaturedHolder holder = (FeaturedHolder) vh;
            // The type 6 holder serves two item classes, so the item's own class decides which
            // bind method fills it.
            if(searchItem instanceof FeedTaboola) {
                FeedTaboola taboola = (FeedTaboola) searchItem;
                bindTaboola(holder, taboola);
            } else if(searchItem instanceof FeaturedContent){
                FeaturedContent content = (FeaturedContent) searchItem;
                bindFeatured(holder, content);
            }
        }

    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in order and the first match wins, which matters only for an item that
        // implements more than one of these types.
        SearchItem searchItem = searchActivity.getFeedItems().get(position);

        if (searchItem instanceof FeedAdMediated) {
            return 1;
        } else if (searchItem instanceof FeedApps) {
            return 2;
        } else if (searchItem instanceof FeedBuzz) {
            return 3;
        } else if (searchItem instanceof FeedFlurry) {
            return 5;
        } else if (searchItem instanceof FeedTaboola || searchItem instanceof FeaturedContent) {
            return 6;
        }
        return -1;
    }


    @Override
    public int getItemCount() {
        return searchActivity.getFeedItems().size();
    }

    /**
     * Assigned once in the constructor; all binds, listeners and item lookups go through it.
     */
    private FeedInterface searchActivity;

    private static class AdMobHolder extends RecyclerView.ViewHolder {
        protected AdMobHolder() {
            super(null);
        }
    }
    /**
     * Not static, because it hands the enclosing adapter's searchActivity to the nested
     * LinearAppAdapter. Each holder owns a horizontal RecyclerView whose adapter is created once
     * here and refilled in bindApps.
     */
    private class AppsHolder extends RecyclerView.ViewHolder {
        private final RecyclerView mAppRecycler;

        public AppsHolder(View itemView) {
            super(itemView);

            mAppRecycler = (RecyclerView) itemView.findViewById(R.id.apps_rv);
            mAppRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            mAppRecycler.setAdapter(new LinearAppAdapter(searchActivity));
        }
    }
    /**
     * Views are looked up once per holder; bindBuzz and the listeners set up in onCreateViewHolder
     * work on rmTagView.
     */
    private static class BuzzHolder extends RecyclerView.ViewHolder {
        private final RMTagView rmTagView;
        private final View container;
        private final TextView titleTextView;

        public BuzzHolder(View itemView) {
            super(itemView);
            rmTagView = (RMTagView) itemView.findViewById(R.id.search_tagview);
            container = itemView.findViewById(R.id.tag_containers);
            titleTextView = (TextView) itemView.findViewById(R.id.tag_title);
        }
    }
    /**
     * container is the FrameLayout that receives the ad view on each bind.
     */
    private static class MediatedAdHolder extends RecyclerView.ViewHolder {
        FrameLayout container;

        public MediatedAdHolder(View itemView) {
            super(itemView);
            container = (FrameLayout) itemView.findViewById(R.id.facebook_card);
        }
    }
    private static class FlurryHolder extends RecyclerView.ViewHolder {
        private final View card;
        private final ImageView imageView;
        private final TextView titleTextView;
        private final TextView descTextView;

        public FlurryHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.taboola_card);
            imageView = (ImageView) itemView.findViewById(R.id.taboola_ad);
            titleTextView = (TextView) itemView.findViewById(R.id.taboola_text);
            descTextView = (TextView) itemView.findViewById(R.id.taboola_desc);
        }
    }
    /**
     * Shared by bindTaboola and bindFeatured, which fill the same views from different item
     * classes.
     */
    private static class FeaturedHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView titleTextView;
        private TextView descTextView;
        private TextView dateTextView;
        private TextView urlTextView;
        private TextView adOverlay;

        public FeaturedHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imageViewUrl);
            titleTextView = (TextView) itemView.findViewById(R.id.textViewHeadline);
            descTextView = (TextView) itemView.findViewById(R.id.textViewBody);
            dateTextView = (TextView) itemView.findViewById(R.id.textViewDate);
            urlTextView = (TextView) itemView.findViewById(R.id.textViewDisplayUrl);
            adOverlay = (TextView) itemView.findViewById(R.id.adOverlay);
        }
    }
    private void bindFlurry(final FlurryHolder holder, FeedFlurry searchItem) {
    }

    /**
     * The cast holds because AppsHolder's constructor installs a LinearAppAdapter, and only the
     * app list is swapped here.
     */
    private void bindApps(AppsHolder holder, FeedApps searchItem) {
        LinearAppAdapter adapter = (LinearAppAdapter) holder.mAppRecycler.getAdapter();
        adapter.setSearchApps(searchItem.mApps);
    }

    private void bindBuzz(final BuzzHolder holder, final FeedBuzz feedBuzz) {
        List<BuzzWordAd> buzzWordAds = feedBuzz.buzzWords;

        // The tags are rebuilt on each bind, so they always show the item's current words
        holder.rmTagView.removeAll();
        List<Tag> tags = new ArrayList<>();
        for(int i = 0; i < buzzWordAds.size(); i++) {
            BuzzWordAd buzzWordAd = buzzWordAds.get(i);
            // Upper-cases only the first character and leaves the rest as is: "news" becomes
            // "News".
            Tag tag = new Tag(buzzWordAd.keyword.substring(0,1).toUpperCase() + buzzWordAd.keyword.substring(1));
            tag.tagTextSize = 14;
            tag.tagTextColor = buzzWordAd.textColor;
            // A null bgColor gets a random colour, chosen when the tags are built.
            tag.layoutColor = buzzWordAd.bgColor != null ? buzzWordAd.bgColor : SearchActivity.randomColor();
            // The pressed colour is derived from whichever background was chosen above, including
            // a random one.
            tag.layoutColorPress = ImageUtils.modifyAlpha(tag.layoutColor, 125);
            tag.radius = 4f;

            tags.add(tag);
        }
        holder.rmTagView.addTags(tags);
    }

    private void bindMediatedAd(MediatedAdHolder holder, FeedAdMediated adMediated) {
        View adView = adMediated.getAdView(3);
        // An Android View can have only one parent, and this ad view may still sit in the
        // container of an earlier bind; addView would throw IllegalStateException if it were not
        // detached first.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        holder.container.addView(adView, mediatedAdLayoutParams);
    }


    private void bindAdMob(AdMobHolder holder, FeedAdMob searchItem) {

    }
    /**
     * A null item only hides the image; the texts are left untouched.
     */
    private void bindTaboola(FeaturedHolder holder, FeedTaboola taboolaAd) {
        if (taboolaAd == null) {
            holder.imageView.setVisibility(View.GONE);
        } else {
            // Empty fields are set to "" rather than skipped, so a recycled holder never keeps the
            // previous item's text.
            if(!TextUtils.isEmpty(taboolaAd.name)) {
                holder.titleTextView.setText(taboolaAd.name);
            } else {
                holder.titleTextView.setText("");
            }

            if(!TextUtils.isEmpty(taboolaAd.description)) {
                holder.descTextView.setText(taboolaAd.description);
            } else {
                holder.descTextView.setText("");
            }

            if(!TextUtils.isEmpty(taboolaAd.branding)) {
                holder.urlTextView.setText(taboolaAd.branding);
            } else {
                holder.urlTextView.setText("");
            }

            if(!TextUtils.isEmpty(taboolaAd.thumbnailUrl)) {
                holder.imageView.setVisibility(View.VISIBLE);
                // A Glide failure is printed and swallowed; the image view stays visible.
                try {
                    Glide.with(LauncherApp.application).load(taboolaAd.thumbnailUrl).into(holder.imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                holder.imageView.setVisibility(View.GONE);
            }

            // If the string does not match DATE_PARSE_FORMAT, the date line is cleared instead of
            // failing the bind.
            try {
                Date date = DATE_PARSE_FORMAT.parse(taboolaAd.created);
                holder.dateTextView.setText(SIMPLE_DATE_FORMAT.format(date));
            } catch (ParseException e) {
                holder.dateTextView.setText("");
            }

            // The overlay is shown for FeedTaboola items and hidden for FeaturedContent in
            // bindFeatured; it must be set on every bind because the holder is shared.
            holder.adOverlay.setVisibility(View.VISIBLE);

            // Each bind replaces the listener, so a tap opens the url of the item bound last.
            // Errors while starting the browser are printed and do not crash the app.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(LauncherApp.application, BrowserActivity.class);
                        intent.setAction("com.xdev.messenger.plus.action.BROWSER");
                        intent.setData(Uri.parse(taboolaAd.url));
                        searchActivity.getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    /**
     * Follows bindTaboola, but uses FeaturedContent's own fields, hides the ad overlay and logs a
     * tracking event before opening clickUrl.
     */
    private void bindFeatured(FeaturedHolder holder, final FeaturedContent content) {
        if (content == null) {
            holder.imageView.setVisibility(View.GONE);
        } else {
            if(!TextUtils.isEmpty(content.title)) {
                holder.titleTextView.setText(content.title);
            } else {
                holder.titleTextView.setText("");
            }

            if(!TextUtils.isEmpty(content.description)) {
                holder.descTextView.setText(content.description);
            } else {
                holder.descTextView.setText("");
            }

            if(!TextUtils.isEmpty(content.imageUrl)) {
                holder.imageView.setVisibility(View.VISIBLE);
                try {
                    Glide.with(LauncherApp.application).load(content.imageUrl).into(holder.imageView);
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

            if(!TextUtils.isEmpty(content.displayUrl)) {
                holder.urlTextView.setText(content.displayUrl);
            } else {
                holder.urlTextView.setText("");
            }

            holder.adOverlay.setVisibility(View.GONE);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event is sent before the intent is built, so it is logged even if
                    // starting the browser fails.
                    Utils.trackEvent("featured_content_clicked", LauncherApp.application, null, ImmutableMap.of("content_id", content.contentId), false);
                    try {
                        Intent intent = new Intent(LauncherApp.application, BrowserActivity.class);
                        intent.setAction("com.xdev.messenger.plus.action.BROWSER");
                        intent.setData(Uri.parse(content.clickUrl));
                        searchActivity.getActivity().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

}
