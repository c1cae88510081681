/*
 * Renders a mixed feed of SearchItem objects, read from feedHost, as RecyclerView cards: mediated
 * ads, a horizontal app row, buzz-word tags, sponsored or featured articles, and a Flurry card.
 * getItemViewType maps each item class to a numeric type. onCreateViewHolder inflates the matching
 * holder for that type. onBindViewHolder picks a binder by holder class and casts the item to the
 * class that type implies. Taps open BrowserActivity through feedHost's activity, tagged with
 * feedHost's open source and with labels built from the adapter's FeedLocation.
 */
package com.veldaren.rocketl.customcontent.news;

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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves the feed list owned by feedHost; the adapter holds no list of its own, so every
 * lookup reads getFeedItems() at call time.
 */
public class NewsFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Fixed per adapter. It picks the mediated ad template, and its toString label feeds event
     * names: NEWS_FEED gives "tag_view_news_feed" for buzz words and "news_feed_item_click" for
     * featured clicks.
     */
    private final FeedLocation eventLocation;
    private FeedInterface feedHost;
    private LayoutInflater layoutInflater;
    /**
     * A single params object is shared by every mediated ad added by this adapter. The constructor
     * centers it, so each ad sits centered in its card.
     */
    FrameLayout.LayoutParams mediatedAdLayoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Parses the created and date strings of sponsored and featured items. The text must match
     * this pattern, or parse throws ParseException and the binders leave the date line empty. Both
     * formats are static and shared by every adapter instance.
     */
    private static final SimpleDateFormat DATE_PARSE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss", Locale.US);

    /**
     * Output format for the date line: month/day/year with four-digit year.
     */
    private static final SimpleDateFormat SIMPLE_DATE_FORMAT =
            new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    /**
     * Where the feed is shown. toString returns the lower-case label rather than the constant
     * name, and that label is what goes into events and browser extras.
     */
    public enum FeedLocation {
        NEWS_FEED("news_feed"),
        LAUNCHER_NOTIFICATION_PANE("notification_pane");
        String location;

        FeedLocation(String location) {
            this.location = location;
        }
        @Override
        public String toString() {
            return location;
        }
    }

    /**
     * The inflater comes from the application context, so inflation does not depend on the
     * parent's context.
     */
    public NewsFeedAdapter(FeedInterface feedHost, FeedLocation eventLocation) {
        this.feedHost = feedHost;
        this.layoutInflater = LayoutInflater.from(LauncherApp.application);
        this.eventLocation = eventLocation;
        mediatedAdLayoutParams.gravity = Gravity.CENTER;
    }

    /**
     * Type numbers mirror getItemViewType: 1 mediated ad, 2 apps, 3 buzz words, 5 Flurry, 6
     * sponsored or featured article. Buzz tag listeners are attached once here, not in bind, so
     * rebinding a recycled holder never stacks listeners.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        switch (viewType) {
            case 1:
                View fbAdCard = layoutInflater.inflate(R.layout.layout_search_feed_fbad, parent, false);
                vh = new MediatedAdHolder(fbAdCard);
                break;

            case 2:
                View appsCard = layoutInflater.inflate(R.layout.layout_search_feed_apps, parent, false);
                vh = new AppsHolder(appsCard);
                break;
            case 3:
                final View buzzCard = layoutInflater.inflate(R.layout.layout_search_feed_buzz, parent, false);
                final BuzzHolder buzzHolder = new BuzzHolder(buzzCard);
                // The listener gets only the tag index. The handler resolves the feed item through
                // the holder's current adapter position, because the same holder can later be
                // bound to another row.
                buzzHolder.rmTagView.setTagDrawnListener(new RMTagView.OnTagDrawnListener() {
                    @Override
                    public void onTagDrawn(Tag tag, int position) {
                        handleBuzzWordImpression(position, buzzHolder);
                    }
                });

                buzzHolder.rmTagView.setOnTagClickListener(new RMTagView.OnTagClickListener() {
                    @Override
                    public void onTagClick(Tag tag, int position) {
                        handleSearchBuzzClick(position, buzzHolder);
                    }
                });
                vh = buzzHolder;
                break;
            case 6:
                View featuredContentCard = layoutInflater.inflate(R.layout.layout_featured_content_view, parent, false);
                vh = new FeaturedHolder(featuredContentCard);
                break;

            case 5:
                View flurryCard = layoutInflater.inflate(R.layout.layout_search_feed_taboola, parent, false);
                vh = new FlurryHolder(flurryCard);
                break;
        }
        return vh;
    }


    /**
     * The cast is valid only because getItemViewType paired this item with this holder type. Type
     * 6 serves two item classes, so the item class is checked again before binding.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        SearchItem searchItem = feedHost.getFeedItems().get(position);
        if (vh instanceof AppsHolder) {
            AppsHolder holder = (AppsHolder) vh;
            bindApps(holder, (FeedApps) searchItem);
        } else if (vh instanceof BuzzHolder) {
            BuzzHolder holder = (BuzzHolder) vh;
            bindBuzz(holder, (FeedBuzz) searchItem);
        } else if (vh instanceof MediatedAdHolder) {
            MediatedAdHolder holder = (MediatedAdHolder) vh;
            bindMediatedAd(holder, (FeedAdMediated) searchItem);
        } else if (vh instanceof FlurryHolder) {
            FlurryHolder holder = (FlurryHolder) vh;
            bindFlurry(holder, (FeedFlurry) searchItem);
        } else if (vh instanceof FeaturedHolder) {
            FeaturedHolder holder = (FeaturedHolder) vh;
            if (searchItem instanceof FeedTaboola) {
                bindTaboola(holder, (FeedTaboola) searchItem);
            } else if (searchItem instanceof FeaturedContent) {
                bindFeatured(holder, (FeaturedContent) searchItem);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        SearchItem searchItem = feedHost.getFeedItems().get(position);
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
        // Counts the host's list at call time, so the host must notify the adapter after changing
        // it.
        return feedHost.getFeedItems().size();
    }


    /**
     * Fills the shared article card from a sponsored item. Every text field is set even when
     * empty, so a recycled card never keeps the previous row's text.
     */
    private void bindTaboola(FeaturedHolder holder, final FeedTaboola taboolaAd) {
        if (taboolaAd == null) {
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
                // Set VISIBLE explicitly because an item without an image hides it on this same
                // recycled view.
                holder.imageView.setVisibility(View.VISIBLE);
                try {
                    Glide.with(LauncherApp.application).load(taboolaAd.thumbnailUrl).into(holder.imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                holder.imageView.setVisibility(View.GONE);
            }


            // A missing or mismatching created string clears the date line instead of failing the
            // bind.
            try {
                Date date = DATE_PARSE_FORMAT.parse(taboolaAd.created);
                holder.dateTextView.setText(SIMPLE_DATE_FORMAT.format(date));
            } catch (ParseException e) {
                holder.dateTextView.setText("");
            }

            // Shown here and hidden in bindFeatured. It must be set on every bind because both
            // item kinds reuse the same holders.
            holder.adOverlay.setVisibility(View.VISIBLE);

            // The listener is replaced on each bind, so a tap always opens the item currently
            // shown.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleTaboolaClick(taboolaAd);
                }
            });

        }

    }


    /**
     * Same card as bindTaboola, with three differences: the URL line comes from displayUrl, the ad
     * overlay is hidden, and taps are tracked before the page opens.
     */
    private void bindFeatured(FeaturedHolder featuredHolder, final FeaturedContent content) {
        if (content == null) {
            featuredHolder.imageView.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(content.title)) {
                featuredHolder.titleTextView.setText(content.title);
            } else {
                featuredHolder.titleTextView.setText("");
            }

            if (!TextUtils.isEmpty(content.description)) {
                featuredHolder.descTextView.setText(content.description);
            } else {
                featuredHolder.descTextView.setText("");
            }

            if (!TextUtils.isEmpty(content.imageUrl)) {
                featuredHolder.imageView.setVisibility(View.VISIBLE);
                try {
                    Glide.with(LauncherApp.application).load(content.imageUrl).into(featuredHolder.imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                featuredHolder.imageView.setVisibility(View.GONE);
            }

            // A date string the format can't parse leaves the date line blank.
            try {
                Date date = DATE_PARSE_FORMAT.parse(content.date);
                featuredHolder.dateTextView.setText(SIMPLE_DATE_FORMAT.format(date));
            } catch (ParseException e) {
                featuredHolder.dateTextView.setText("");
            }

            if (!TextUtils.isEmpty(content.displayUrl)) {
                featuredHolder.urlTextView.setText(content.displayUrl);
            } else {
                featuredHolder.urlTextView.setText("");
            }

            featuredHolder.adOverlay.setVisibility(View.GONE);

            featuredHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleFeaturedContentClick(content);
                }
            });

        }

    }

    private void bindFlurry(FlurryHolder holder, FeedFlurry searchItem) {

    }

    /**
     * Asks the mediated item for a view in the template for this location.
     */
    private void bindMediatedAd(final MediatedAdHolder holder, final FeedAdMediated adMediated) {
        // Ad template: 1 for the news feed, 2 for the notification pane
        int adType = 0;
        if (eventLocation.equals(FeedLocation.NEWS_FEED)) {
            adType = 1;
        } else if (eventLocation.equals(FeedLocation.LAUNCHER_NOTIFICATION_PANE)) {
            adType = 2;
        }
        View adView = adMediated.getAdView(adType);
        // A View can have only one parent, and addView throws IllegalStateException on a view that
        // is still attached. So the ad view is detached from whatever container held it before,
        // such as another recycled card.
        if (adView.getParent() != null) {
            ViewGroup tempVg = (ViewGroup) adView.getParent();
            tempVg.removeView(adView);
        }


        // Uses the shared centered params set up in the constructor.
        holder.container.addView(adView,mediatedAdLayoutParams);

    }

    /**
     * Rebuilds all tags on every bind, so tags from the previous row never remain. Each keyword
     * gets an upper-case first letter, so "weather" becomes "Weather". A word without bgColor gets
     * SearchActivity.randomColor(), so its color can change on each bind. The pressed color is
     * that color with alpha 125 of 255.
     */
    private void bindBuzz(BuzzHolder holder, FeedBuzz feedBuzz) {
        List<BuzzWordAd> buzzWordAds = feedBuzz.buzzWords;
        holder.rmTagView.removeAll();
        // removeAll runs just before this check, so the tags are rebuilt whenever that call
        // empties the view.
        if (holder.rmTagView.getChildCount() == 0) {
            List<Tag> tags = new ArrayList<>();
            for (int i = 0; i < buzzWordAds.size(); i++) {
                BuzzWordAd buzzWordAd = buzzWordAds.get(i);
                Tag tag = new Tag(buzzWordAd.keyword.substring(0, 1).toUpperCase() + buzzWordAd.keyword.substring(1));

                tag.tagTextSize = 14;
                tag.tagTextColor = buzzWordAd.textColor;
                tag.layoutColor = buzzWordAd.bgColor != null ? buzzWordAd.bgColor : SearchActivity.randomColor();
                tag.layoutColorPress = ImageUtils.modifyAlpha(tag.layoutColor, 125);
                tag.radius = 4f;
                tags.add(tag);
            }
            holder.rmTagView.addTags(tags);
        }
    }

    /**
     * The holder created its LinearAppAdapter once in its constructor. Binding only swaps in this
     * item's app list.
     */
    private void bindApps(AppsHolder holder, FeedApps searchItem) {
        LinearAppAdapter adapter = (LinearAppAdapter) holder.mAppRecycler.getAdapter();
        adapter.setSearchApps(searchItem.mApps);
    }

    /**
     * Opens the sponsored URL in the in-app browser through the host's activity. Any exception is
     * printed and swallowed, so a failed launch just does nothing.
     */
    private void handleTaboolaClick(FeedTaboola taboolaAd) {
        try {
            Intent browserIntent = new Intent(LauncherApp.application, BrowserActivity.class);
            browserIntent.setAction("com.xdev.messenger.plus.action.BROWSER");
            browserIntent.setData(Uri.parse(taboolaAd.url));
            browserIntent.putExtra("source", getOpenSource());
            feedHost.getActivity().startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The click is tracked before the try block, so the event is logged even when the browser
     * launch fails.
     */
    private void handleFeaturedContentClick(final FeaturedContent content) {
        Utils.trackEvent("featured_content_clicked", LauncherApp.application, null,
                ImmutableMap.of("content_id", content.contentId), false);

        try {
            // For NEWS_FEED this gives "news_feed_item_click".
            String mFeaturedContentEventLocation = String.format(Locale.US, "%s_item_click", eventLocation.toString());

            Intent browserIntent = new Intent(LauncherApp.application, BrowserActivity.class);
            browserIntent.setAction("com.xdev.messenger.plus.action.BROWSER");
            browserIntent.setData(Uri.parse(content.clickUrl));
            browserIntent.putExtra("location", mFeaturedContentEventLocation);
            browserIntent.putExtra("source", getOpenSource());
            feedHost.getActivity().startActivity(browserIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Called for each tag as it is drawn. NO_POSITION means the holder is not bound to a row, so
     * nothing is reported. The index check skips tags whose index lies outside the current item's
     * word list. When the host has no open source, the event location stands in for it.
     */
    private void handleBuzzWordImpression(int position, BuzzHolder buzzHolder) {
        final int pos = buzzHolder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return;
        final FeedBuzz feedBuzz = (FeedBuzz) feedHost.getFeedItems().get(pos);

        if (position < feedBuzz.buzzWords.size()) {
            BuzzWordAd buzzWordAd = feedBuzz.buzzWords.get(position);
            String mEventLocation = getSearchBuzzEventLocation();
            buzzWordAd.callImpression(getOpenSource() != null ? getOpenSource() : mEventLocation, mEventLocation);
        }
    }

    /**
     * Acts only on tags with a click URL. The tap is reported to TrendingKeywordsManager and
     * tracked, falling back to "search_activity_tag" when the host has no source. The page then
     * opens with both labels added to the URL. For example, with no host source in the news feed,
     * eventsource and eventlocation are both "tag_view_news_feed".
     */
    private void handleSearchBuzzClick(final int position, BuzzHolder buzzHolder) {
        final int pos = buzzHolder.getAdapterPosition();
        if (pos == RecyclerView.NO_POSITION) return;
        final FeedBuzz feedBuzz = (FeedBuzz) feedHost.getFeedItems().get(pos);

        if (position < feedBuzz.buzzWords.size()) {
            BuzzWordAd buzzWordAd = feedBuzz.buzzWords.get(position);
            if (!TextUtils.isEmpty(buzzWordAd.clickUrl)) {
                String mEventLocation = getSearchBuzzEventLocation();

                Map<String, String> map = new HashMap<>();
                map.put("event_location", mEventLocation);
                TrendingKeywordsManager.getInstance().reportClick(buzzWordAd);
                Utils.trackEvent("buzz_word_click", LauncherApp.application, getOpenSource() != null ? getOpenSource() : "search_activity_tag", map, false);

                // buildUpon keeps the URL's existing query, and the two parameters are appended
                // after it.
                Uri uri = Uri.parse(buzzWordAd.clickUrl)
                        .buildUpon()
                        .appendQueryParameter("eventsource", getOpenSource() != null ? getOpenSource() : mEventLocation)
                        .appendQueryParameter("eventlocation", mEventLocation)
                        .build();
                Intent browserIntent = new Intent(LauncherApp.application, BrowserActivity.class);
                browserIntent.setAction("com.xdev.messenger.plus.action.BROWSER");
                browserIntent.setData(uri);
                browserIntent.putExtra("location", mEventLocation);
                browserIntent.putExtra("source", getOpenSource());
                feedHost.getActivity().startActivity(browserIntent);
            }
        }
    }

    private String getOpenSource() {
        return feedHost.getOpenSource();
    }

    /**
     * NEWS_FEED yields "tag_view_news_feed"; LAUNCHER_NOTIFICATION_PANE yields
     * "tag_view_notification_pane".
     */
    private String getSearchBuzzEventLocation() {
        return String.format(Locale.US, "tag_view_%s", eventLocation.toString());
    }

    /**
     * Its container is the FrameLayout that receives the mediated ad view on each bind.
     */
    private static class MediatedAdHolder extends RecyclerView.ViewHolder {
        FrameLayout container;

        MediatedAdHolder(View itemView) {
            super(itemView);
            container = (FrameLayout) itemView.findViewById(R.id.facebook_card);
        }
    }

    /**
     * Holder for type 5. It is inflated from the Taboola layout and looks up that layout's views.
     */
    private static class FlurryHolder extends RecyclerView.ViewHolder {
        private final View card;
        private final ImageView imageView;
        private final TextView titleTextView;
        private final TextView descTextView;

        FlurryHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.taboola_card);
            imageView = (ImageView) itemView.findViewById(R.id.taboola_ad);
            titleTextView = (TextView) itemView.findViewById(R.id.taboola_text);
            descTextView = (TextView) itemView.findViewById(R.id.taboola_desc);
        }
    }

    /**
     * Tags are limited to two rows. The container gets a half-transparent white background once,
     * when the holder is created.
     */
    private static class BuzzHolder extends RecyclerView.ViewHolder {
        private final RMTagView rmTagView;
        private final View container;
        private final TextView titleTextView;

        BuzzHolder(View itemView) {
            super(itemView);
            rmTagView = (RMTagView) itemView.findViewById(R.id.search_tagview);
            rmTagView.setMaxRowCount(2);
            container = itemView.findViewById(R.id.tag_containers);
            container.setBackgroundColor(Color.parseColor("#80FFFFFF"));
            titleTextView = (TextView) itemView.findViewById(R.id.tag_title);
        }
    }

    /**
     * Not static because it hands feedHost to the app adapter.
     */
    private class AppsHolder extends RecyclerView.ViewHolder {
        /**
         * Horizontal list of apps, whose adapter is created once per holder.
         */
        private final RecyclerView mAppRecycler;

        AppsHolder(View itemView) {
            super(itemView);
            mAppRecycler = (RecyclerView) itemView.findViewById(R.id.apps_rv);
            mAppRecycler.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            mAppRecycler.setAdapter(new LinearAppAdapter(feedHost));
        }
    }

    /**
     * Shared by sponsored and featured items, so each binder sets every view it uses.
     */
    private static class FeaturedHolder extends RecyclerView.ViewHolder {
        private ImageView imageView;
        private TextView titleTextView;
        private TextView descTextView;
        private TextView dateTextView;
        private TextView urlTextView;
        private TextView adOverlay;

        FeaturedHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imageViewUrl);
            titleTextView = (TextView) itemView.findViewById(R.id.textViewHeadline);
            descTextView = (TextView) itemView.findViewById(R.id.textViewBody);
            dateTextView = (TextView) itemView.findViewById(R.id.textViewDate);
            urlTextView = (TextView) itemView.findViewById(R.id.textViewDisplayUrl);
            adOverlay = (TextView) itemView.findViewById(R.id.adOverlay);
        }
    }
}
