/*
 * Shows the SMS inbox as a list in which each row is a conversation thread, with an optional
 * sponsored row pinned at the top once an ad is set. The thread list is fetched from the presenter
 * on every call instead of being held here, so counts and positions follow the presenter's current
 * list. While an ad is set, every adapter position is shifted down by one before indexing the
 * threads, and view type 1 marks the ad row. Tapping a thread opens SMSThreadActivity with that
 * thread, and tapping the ad opens its click URL.
 */
package com.veldaren.rocketl.customcontent.sms.inbox;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.veldaren.rocketl.ads.YahooAd;
import com.veldaren.rocketl.customcontent.sms.SMSThread;
import com.veldaren.rocketl.customcontent.sms.SMSThreadActivity;
import com.veldaren.rocketl.util.Utils;
import com.xdev.messenger.plus.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class SMSThreadAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Builds round letter tiles with no border, used as the sponsored row's icon.
     */
    private final TextDrawable.IBuilder builder;
    private SMSInboxContract.Presenter mInboxPresenter;
    private SimpleDateFormat dateSdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    private SimpleDateFormat timeSdf = new SimpleDateFormat("hh:mm aa", Locale.US);
    private LayoutInflater layoutInflater;
    private YahooAd mYahooAd = null;
    /**
     * Created on the first bind that has a contact photo, then reused for every later photo load.
     */
    private CircleCrop transformation;
    private RequestOptions options;
    private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;

    SMSThreadAdapter(SMSInboxContract.Presenter mInboxPresenter) {
        this.mInboxPresenter = mInboxPresenter;
        builder = TextDrawable.builder().beginConfig()
                .withBorder(0)
                .endConfig()
                .round();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RecyclerView.ViewHolder holder;

        // Created from the first parent's context and reused for every later row.
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }

        // Type 0 is a thread row and any other type is the ad row, matching getItemViewType.
        if (viewType == 0) {
            final View view = layoutInflater
                    .inflate(R.layout.item_message, parent, false);
            holder = new SMSHolder(view);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.trackEvent("sms_message_tapped", view.getContext());

                    // The position is read at click time because the holder gets recycled for
                    // other rows. It is NO_POSITION while the row is being removed or rebound, so
                    // those taps are ignored.
                    int pos = holder.getAdapterPosition();
                    if (pos > RecyclerView.NO_POSITION) {
                        // Converts the adapter position to a thread index so the ad row at the top
                        // does not shift which thread opens.
                        SMSThread thread = getThreads().get(getAdAwarePosition(pos));

                        Intent intent = new Intent(view.getContext(), SMSThreadActivity.class);
                        // The putExtra overload that compiles here requires SMSThread to be
                        // Parcelable or Serializable.
                        intent.putExtra("thread", thread);
                        view.getContext().startActivity(intent);
                    }
                }
            });
        } else {
            final View view = layoutInflater.inflate(R.layout.item_message_sponsored, parent, false);
            holder = new SponsoredHolder(view);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handlerAdClick((SponsoredHolder) holder);
                }
            });
        }

        return holder;
    }

    private List<SMSThread> getThreads() {
        return mInboxPresenter.getThreads();
    }

    public void setYahooAd(YahooAd yahooAd) {
        this.mYahooAd = yahooAd;
    }

    /**
     * Does nothing when no ad is set or its click URL is empty, so tapping the row is then a
     * no-op.
     */
    private void handlerAdClick(SponsoredHolder holder) {
        if (mYahooAd != null && !TextUtils.isEmpty(mYahooAd.clickUrl)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(mYahooAd.clickUrl));
            holder.itemView.getContext().startActivity(intent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        // The branch is picked by the holder's class, which onCreateViewHolder chose from the view
        // type.
        if (vh instanceof SponsoredHolder) {
            SponsoredHolder holder = (SponsoredHolder) vh;
            if (mYahooAd != null) {
                // Ad HTML, when present, replaces the native layout, so the native views are
                // hidden and only the WebView shows.
                if (!TextUtils.isEmpty(mYahooAd.htmlOverride)) {
                    holder.webView.setVisibility(View.VISIBLE);
                    holder.webView.loadData(mYahooAd.htmlOverride, "text/html; charset=utf-8", "UTF-8");
                    holder.iconIv.setVisibility(View.GONE);
                    holder.senderTv.setVisibility(View.GONE);
                    holder.subjectTv.setVisibility(View.GONE);
                    holder.hotspotTv.setVisibility(View.GONE);
                    holder.labelTv.setVisibility(View.GONE);
                } else {
                    holder.webView.setVisibility(View.GONE);
                    holder.iconIv.setVisibility(View.VISIBLE);
                    holder.senderTv.setVisibility(View.VISIBLE);
                    holder.subjectTv.setVisibility(View.VISIBLE);
                    holder.hotspotTv.setVisibility(View.VISIBLE);
                    holder.labelTv.setVisibility(View.VISIBLE);

                    // The tile shows the first letter of the sender upper-cased, for example
                    // "news" gives "N", and its color is keyed by the full sender string; an empty
                    // or null sender gives a blank tile.
                    TextDrawable fromInitial = builder.build(!TextUtils.isEmpty(mYahooAd.from) ? mYahooAd.from.substring(0, 1).toUpperCase() : "", colorGenerator.getColor(mYahooAd.from != null ? mYahooAd.from : ""));
                    holder.iconIv.setImageDrawable(fromInitial);
                    holder.senderTv.setText(mYahooAd.from != null ? mYahooAd.from : "");
                    holder.subjectTv.setText(mYahooAd.subject != null ? mYahooAd.subject : "");
                    // The hotspot text is parsed as HTML so its markup renders as styled text.
                    holder.hotspotTv.setText(mYahooAd.hotspot != null ? Html.fromHtml(mYahooAd.hotspot) : "");
                    holder.labelTv.setText("Sponsored");
                }
            }

        } else if (vh instanceof SMSHolder) {
            bindSMSThread((SMSHolder) vh, position);
        }
    }

    private void bindSMSThread(SMSHolder holder, int position) {
        SMSThread thread = getThreads().get(getAdAwarePosition(position));

        String contactName = thread.getContactName();

        // Defaults to an empty string so the tint color and the number formatting below always get
        // a non-null address.
        String address = "";
        if (thread.getAddress() != null) {
            address = thread.getAddress();
        }

        Drawable tint = ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.ic_sms_contact_placeholder);
        // Mutating gives this row its own drawable state, so tinting it does not change other
        // drawables loaded from the same resource.
        tint = tint.mutate();
        DrawableCompat.setTintMode(tint, PorterDuff.Mode.MULTIPLY);
        // The color is keyed by the address, so one address keeps one placeholder color across
        // rows and binds.
        DrawableCompat.setTint(tint, colorGenerator.getColor(address));

        String contactPhotoUri = thread.getContactPhotoUri();
        if (TextUtils.isEmpty(contactPhotoUri)) {
            holder.avatarIv.setImageDrawable(tint);
        } else {
            if(transformation == null) {
                transformation = new CircleCrop();
            }

            if(options == null) {
                options = new RequestOptions()
                        .centerCrop()
                        .transform(transformation);
            }

            // Error and fallback are reset on each bind to this row's tint, so a failed photo load
            // shows the color of this row's address.
            options = options
                    .error(tint)
                    .fallback(tint);

            // Glide ties the request to the ImageView, so a new load into a recycled view replaces
            // the earlier request.
            Glide.with(holder.avatarIv)
                    .load(Uri.parse(contactPhotoUri))
                    .apply(options)
                    .into(holder.avatarIv);
        }

        // Formats for the device's country; formatNumber returns null when it cannot format the
        // address, which getSenderName handles.
        String formattedAddress = PhoneNumberUtils.formatNumber(address, Locale.getDefault().getCountry());

        holder.senderTv.setText(getSenderName(thread, contactName, formattedAddress));
        holder.subjectTv.setVisibility(View.GONE);
        holder.snippetTv.setText(thread.getMsg() != null ? Html.fromHtml(thread.getMsg()) : "");

        bindDate(holder, thread);
    }

    /**
     * With an ad, position 3 maps to thread index 2 and position 0 is the ad row; without one,
     * positions map directly.
     */
    private int getAdAwarePosition(int pos) {
        return mYahooAd != null ? pos - 1 : pos;
    }

    /**
     * Falls back in order: contact name, then the formatted number, then the raw address when
     * formatting gave null.
     */
    private String getSenderName(SMSThread thread, String contactName, String formattedAddress) {
        String senderName = contactName;
        if (senderName == null) {
            if (formattedAddress != null) {
                senderName = formattedAddress;
            } else {
                senderName = thread.getAddress();
            }
        }
        return senderName;
    }

    /**
     * One Calendar holds today's fields first and is then moved to the message time, so today's
     * day and year must be read before setTime.
     */
    private void bindDate(SMSHolder holder, SMSThread thread) {
        Calendar today = Calendar.getInstance();
        long now = today.getTimeInMillis();
        int nowDay = today.get(Calendar.DAY_OF_YEAR);
        int nowYear = today.get(Calendar.YEAR);
        Long time = thread.getTime();
        Date then = new Date(time);
        today.setTime(then);
        int thenDay = today.get(Calendar.DAY_OF_YEAR);
        int thenYear = today.get(Calendar.YEAR);
        // Anything at most 60,000 ms old reads as now; for example 45 s ago shows now, a message
        // earlier today shows "hh:mm aa", and an older one shows "MM/dd/yyyy".
        if (now - time <= 60000) {
            holder.timeTv.setText(R.string.now);
        } else if (nowDay == thenDay && nowYear == thenYear) {
            holder.timeTv.setText(timeSdf.format(then));
        } else {
            holder.timeTv.setText(dateSdf.format(then));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position is the ad, and only while an ad is set.
        if (mYahooAd != null && position == 0) {
            return 1;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        List<SMSThread> threads = getThreads();
        // With an ad, five threads give six rows.
        return mYahooAd != null ? threads.size() + 1 : threads.size();
    }

    /**
     * Looks up the row's views once per holder so binding does not search the layout again.
     */
    class SMSHolder extends RecyclerView.ViewHolder {

        ImageView avatarIv;
        TextView senderTv;
        TextView subjectTv;
        TextView snippetTv;
        TextView timeTv;

        public SMSHolder(View itemView) {
            super(itemView);

            avatarIv = itemView.findViewById(R.id.avatar);
            subjectTv = itemView.findViewById(R.id.subject);
            senderTv = itemView.findViewById(R.id.sender);
            snippetTv = itemView.findViewById(R.id.snippet);
            timeTv = itemView.findViewById(R.id.time);
        }
    }

    /**
     * Holds both the native ad views and the WebView, since onBindViewHolder shows one set or the
     * other.
     */
    class SponsoredHolder extends RecyclerView.ViewHolder {
        ImageView iconIv;
        TextView subjectTv;
        TextView senderTv;
        TextView hotspotTv;
        TextView labelTv;
        WebView webView;

        public SponsoredHolder(View itemView) {
            super(itemView);

            iconIv = itemView.findViewById(R.id.spon_iv);
            subjectTv = itemView.findViewById(R.id.spon_subject);
            senderTv = itemView.findViewById(R.id.spon_sender);
            hotspotTv = itemView.findViewById(R.id.spon_hotspot);
            labelTv = itemView.findViewById(R.id.spon_ad_label);
            webView = itemView.findViewById(R.id.spon_webview);
        }
    }

}
