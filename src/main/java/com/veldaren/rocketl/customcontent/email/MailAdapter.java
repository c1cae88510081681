/*
 * Feeds a RecyclerView with the presenter's mail list, with an optional sponsored row in front.
 * Whenever InboxCustomContentView.adDisplayed is non-null, position 0 is the sponsored row and
 * every mail position shifts by one. The item count, view type, binding and click handling all
 * apply that same offset. The list is read from the presenter on every call rather than cached, so
 * the adapter always reflects the presenter's current data. Sponsored rows render either raw HTML
 * in a WebView or native sender, subject and hotspot fields; mail rows show an initial avatar,
 * bold sender when unread, and a relative time.
 */
package com.veldaren.rocketl.customcontent.email;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.veldaren.rocketl.customcontent.email.base.InboxContract;
import com.xdev.messenger.plus.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class MailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Two reusable calendars avoid allocating new ones on each bind. This is safe only because
     * binding happens on the UI thread.
     */
    private final Calendar mCurrentCalendar;
    private final Calendar mMailCalendar;
    private final TextDrawable.IBuilder builder;
    /**
     * Locale.US keeps the month/day/year order and the AM/PM markers in English whatever the
     * device locale is. Both formats use the default time zone.
     */
    private SimpleDateFormat dateSdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    private SimpleDateFormat timeSdf = new SimpleDateFormat("hh:mm aa", Locale.US);
    private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;
    private MailClickEvent mailClickListener;
    private SponsoredClickEvent sponsoredClickListener;
    private InboxContract.InboxPresenter mInboxPresenter;

    MailAdapter(InboxContract.InboxPresenter presenter) {
            mInboxPresenter = presenter;
            // A round avatar with no border, reused for every row.
            builder = TextDrawable.builder()
                    .beginConfig()
                    .withBorder(0)
                    .endConfig()
                    .round();
            mCurrentCalendar = Calendar.getInstance();
            mMailCalendar = Calendar.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        RecyclerView.ViewHolder holder;
        View view;

        // View type 0 is the sponsored row; any other value gets a mail row.
        if (viewType == 0) {
            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_message_sponsored, viewGroup, false);
            holder = new SponsoredHolder(view);
        }
        else {

            view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_message, viewGroup, false);

            holder = new MailHolder(view);

        }
       return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof SponsoredHolder) {

            SponsoredHolder sponsoredHolder = ((SponsoredHolder)holder);

            // When no ad is set, a sponsored holder is left as it was.
            if (InboxCustomContentView.adDisplayed != null) {

                // A non-empty HTML override replaces the native fields entirely. Every view's
                // visibility is set in both branches so a reused row never keeps the other layout.
                if (!TextUtils.isEmpty(InboxCustomContentView.adDisplayed.htmlOverride)) {

                    sponsoredHolder.webView.setVisibility(View.VISIBLE);
                    sponsoredHolder.webView.loadData(InboxCustomContentView.adDisplayed.htmlOverride, "text/html; charset=utf-8", "UTF-8");
                    sponsoredHolder.iconIv.setVisibility(View.GONE);
                    sponsoredHolder.senderTv.setVisibility(View.GONE);
                    sponsoredHolder.subjectTv.setVisibility(View.GONE);
                    sponsoredHolder.hotspotTv.setVisibility(View.GONE);
                    sponsoredHolder.labelTv.setVisibility(View.GONE);

                } else {

                    sponsoredHolder.webView.setVisibility(View.GONE);
                    sponsoredHolder.iconIv.setVisibility(View.VISIBLE);
                    sponsoredHolder.senderTv.setVisibility(View.VISIBLE);
                    sponsoredHolder.subjectTv.setVisibility(View.VISIBLE);
                    sponsoredHolder.hotspotTv.setVisibility(View.VISIBLE);
                    sponsoredHolder.labelTv.setVisibility(View.VISIBLE);

                    // The avatar letter is the uppercased first character of the sender, blank
                    // when there is none. Its color comes from the sender string, so the same
                    // sender always gets the same color.
                    TextDrawable drawable = builder.build(!TextUtils.isEmpty(InboxCustomContentView.adDisplayed.from) ? InboxCustomContentView.adDisplayed.from.substring(0,1).toUpperCase(): "", colorGenerator.getColor(InboxCustomContentView.adDisplayed.from != null ? InboxCustomContentView.adDisplayed.from : ""));
                    sponsoredHolder.iconIv.setImageDrawable(drawable);

                    sponsoredHolder.senderTv.setText(InboxCustomContentView.adDisplayed.from != null ? InboxCustomContentView.adDisplayed.from : "");
                    sponsoredHolder.subjectTv.setText(InboxCustomContentView.adDisplayed.subject != null ? InboxCustomContentView.adDisplayed.subject : "");
                    // The hotspot text is parsed as HTML, while sender and subject are shown as
                    // plain text.
                    sponsoredHolder.hotspotTv.setText(InboxCustomContentView.adDisplayed.hotspot != null ? Html.fromHtml(InboxCustomContentView.adDisplayed.hotspot) : "");
                    sponsoredHolder.labelTv.setText("Sponsored");

                }
            }
        } else {
            MailHolder mailHolder = ((MailHolder)holder);

            // The presenter's current list; indices must line up with getItemCount.
            List<Mail> mailList = mInboxPresenter.getMails();
            Mail mail;
            if (InboxCustomContentView.adDisplayed != null) {
                // The ad occupies position 0, so adapter position 3 shows mail index 2.
                mail = mailList.get(position - 1);
            } else {
                mail = mailList.get(position);
            }


            TextDrawable drawable = getTextDrawable(mail);
            mailHolder.avatarIv.setImageDrawable(drawable);

            String sender;
            if (!mail.read) {
                // Unread senders are wrapped in bold tags, which Html.fromHtml below turns into
                // bold text.
                sender = "<b>"+mail.from+"</b>";
            } else {
                sender = mail.from != null ? mail.from : "";
            }

            mailHolder.senderTv.setText(Html.fromHtml(sender));
            mailHolder.subjectTv.setText(mail.subject != null ? mail.subject : "");
            // The snippet goes through Html.fromHtml, so its markup and entities are interpreted.
            mailHolder.snippetTv.setText(mail.snippet != null ? Html.fromHtml(mail.snippet) : "");

            mCurrentCalendar.setTimeInMillis(System.currentTimeMillis());
            long currentCalendarTime = mCurrentCalendar.getTimeInMillis();

            int currentCalendarDay = mCurrentCalendar.get(Calendar.DAY_OF_YEAR);
            int currentCalendatYear = mCurrentCalendar.get(Calendar.YEAR);

            long mailTimestamp = mail.timestamp;

            Date mailDate = new Date(mailTimestamp);
            mMailCalendar.setTime(mailDate);
            int mailCalenderDay = mMailCalendar.get(Calendar.DAY_OF_YEAR);
            int mailCalendarYear = mMailCalendar.get(Calendar.YEAR);

            // A difference of at most 60000 ms shows "now"; so does any future timestamp, because
            // the difference is negative. For example, a mail 30 s old gives 30000, which shows
            // "now".
            if ((currentCalendarTime - mailTimestamp) <= DateUtils.MINUTE_IN_MILLIS) {
                mailHolder.timeTv.setText(R.string.now);
            } else if (currentCalendarDay == mailCalenderDay && currentCalendatYear == mailCalendarYear) {
                // Same day of year and same year: only the time is shown, such as "03:07 PM".
                mailHolder.timeTv.setText(timeSdf.format(mailDate));
            } else {
                // Older mails show the full month/day/year date.
                mailHolder.timeTv.setText(dateSdf.format(mailDate));
            }

        }
    }

    private TextDrawable getTextDrawable(Mail mail) {
        // Same initial and color rule as the sponsored avatar. A null or empty sender gives a
        // blank letter.
        return builder.build(!TextUtils.isEmpty(mail.from) ? mail.from.substring(0,1).toUpperCase(): "", colorGenerator.getColor(mail.from != null ? mail.from : ""));
    }

    @Override
    public int getItemViewType(int position) {

        // With an ad, only position 0 is sponsored; without one, every row is a mail.
        if (InboxCustomContentView.adDisplayed != null) {
            if (position == 0) { // sponsored view
                return 0;
            }

            return 1; // mails
        }

        return 1; // mails
    }

    @Override
    public int getItemCount() {

        List<Mail> mailList = mInboxPresenter.getMails();

        if (InboxCustomContentView.adDisplayed != null) {
            // The extra item is the sponsored row, so 5 mails give 6 rows.
            return mailList.size() + 1; // add item for sponsored view
        }

        return mailList.size();

    }

    public List<Mail> getItems() {
        return mInboxPresenter.getMails();
    }

    private Mail getItem(int position) {
        // Out-of-range positions return null instead of throwing. This also covers the -1 the
        // click handler can compute.
        List<Mail> data  = getItems();

        if (position >= 0 && position < data.size()) {
            return data.get(position);
        }

        return null;
    }

    interface MailClickEvent {
        void onMailClicked(Mail mail);
    }

    interface SponsoredClickEvent {
        void onSponsoredClicked();
    }

    /**
     * A null listener means taps on the sponsored row do nothing.
     */
    void setSponsoredClickListener(SponsoredClickEvent listener) {
        sponsoredClickListener = listener;
    }

    /**
     * A null listener means taps on mail rows do nothing.
     */
    void setMailClickListener(MailClickEvent listener) {
        mailClickListener = listener;
    }

    private class MailHolder extends RecyclerView.ViewHolder {

        ImageView avatarIv;
        TextView senderTv;
        TextView subjectTv;
        TextView snippetTv;
        TextView timeTv;

        MailHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int position;

                    // The adapter position is shifted back by the sponsored row; with an ad,
                    // tapping row 1 opens mail index 0.
                    if (InboxCustomContentView.adDisplayed != null) {
                        position = getAdapterPosition() - 1;
                    } else {
                        position = getAdapterPosition();
                    }
                    if (mailClickListener != null) {

                        Mail m = getItem(position);
                        // A position that is stale or not yet laid out maps to null through
                        // getItem, and the tap is ignored.
                        if (m != null) {
                            mailClickListener.onMailClicked(m);
                        }
                    }
                }
            });

            avatarIv = (ImageView) itemView.findViewById(R.id.avatar);
            subjectTv = (TextView) itemView.findViewById(R.id.subject);
            senderTv = (TextView) itemView.findViewById(R.id.sender);
            snippetTv = (TextView) itemView.findViewById(R.id.snippet);
            timeTv = (TextView) itemView.findViewById(R.id.time);
        }
    }

    private class SponsoredHolder extends RecyclerView.ViewHolder {

        ImageView iconIv;
        TextView senderTv;
        TextView subjectTv;
        TextView hotspotTv;
        TextView labelTv;
        WebView webView;

        SponsoredHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sponsored taps carry no item; the listener reads the current ad itself if it
                    // needs it.
                    if (sponsoredClickListener != null) {
                        sponsoredClickListener.onSponsoredClicked();
                    }
                }
            });

            iconIv = itemView.findViewById(R.id.spon_iv);
            subjectTv = itemView.findViewById(R.id.spon_subject);
            senderTv = itemView.findViewById(R.id.spon_sender);
            hotspotTv = itemView.findViewById(R.id.spon_hotspot);
            labelTv = itemView.findViewById(R.id.spon_ad_label);
            webView = itemView.findViewById(R.id.spon_webview);
        }
    }

}
