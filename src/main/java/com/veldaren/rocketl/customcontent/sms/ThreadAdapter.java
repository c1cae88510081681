/*
 * Renders the activity's message list as chat bubbles. It reads SMSThreadController.messages
 * through the activity on every count and bind, so whoever changes that list must notify this
 * adapter. Contact details come from the opened thread when there is one, otherwise from each
 * message. Sent messages align to the end with black text and no avatar. Other messages align to
 * the start with white text and a photo or letter avatar. A message still being sent shows a
 * spinner instead of its time.
 */
package com.veldaren.rocketl.customcontent.sms;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.xdev.messenger.plus.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ThreadAdapter extends RecyclerView.Adapter<ThreadAdapter.SMSHolder> {
    private SMSThreadActivity smsThreadActivity;
    private final TextDrawable.IBuilder builder;
    /**
     * Both formats use Locale.US and a 12-hour clock with an AM/PM marker, so a time reads like
     * "03:05 PM". The date format adds " on " followed by month, day and year.
     */
    private SimpleDateFormat dateSdf = new SimpleDateFormat("hh:mm aa 'on' MM/dd/yyyy", Locale.US);
    private SimpleDateFormat timeSdf = new SimpleDateFormat("hh:mm aa", Locale.US);
    private CircleCrop transformation;
    private ColorGenerator colorGenerator = ColorGenerator.MATERIAL;
    private RequestOptions options;

    public ThreadAdapter(SMSThreadActivity smsThreadActivity) {
        this.smsThreadActivity = smsThreadActivity;
        // One round, borderless builder is shared by every row's letter avatar.
        builder = TextDrawable.builder().beginConfig()
                .withBorder(0).endConfig().round();
    }

    @Override
    public SMSHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(smsThreadActivity).inflate(R.layout.layout_sms_thread_message, parent, false);
        return new SMSHolder(v);
    }

    @Override
    public void onBindViewHolder(SMSHolder holder, int position) {
        SMSMessage message = smsThreadActivity.smsThreadController.messages.get(position);

        String name;
        String address;
        String photoUri;
        // In thread mode every row uses the thread's contact. In new-conversation mode each row
        // uses its own message's contact.
        if (smsThreadActivity.opened != null) {
            name = smsThreadActivity.opened.getContactName();
            address = smsThreadActivity.opened.getAddress();
            photoUri = smsThreadActivity.opened.getContactPhotoUri();
        }
        else {
            name = message.getContactName();
            address = message.getAddress();
            photoUri = message.getContactPhotoUri();
        }

        holder.bodyTv.setText(message.getMsg());

        // A message that is not yet sent shows the progress spinner in place of its timestamp.
        if (!message.isSentState()) {
            holder.tsTv.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
        } else {
            // Today's day of year and year are read before the same Calendar is reset to the
            // message time.
            Calendar c = Calendar.getInstance();
            long now = c.getTimeInMillis();
            int day = c.get(Calendar.DAY_OF_YEAR);
            int year = c.get(Calendar.YEAR);

            Long ts = message.getTime();
            Date msgDate = new Date(ts);
            c.setTime(msgDate);
            int msgDay = c.get(Calendar.DAY_OF_YEAR);
            int msgYear = c.get(Calendar.YEAR);
            // Within 60000 ms of now, the label is "now", and this also covers times in the
            // future. Otherwise a message from the same day shows only its time, and an older one
            // adds the date. For example, a message from 09:00 today viewed at 15:00 shows "09:00
            // AM".
            if (now - ts <= 60000) {
                holder.tsTv.setText(R.string.now);
            } else if (day == msgDay && year == msgYear) {
                holder.tsTv.setText(timeSdf.format(msgDate));
            } else {
                holder.tsTv.setText(dateSdf.format(msgDate));
            }
            holder.tsTv.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);
        }

        boolean isSent = message.getFolderName().equals("sent");
        int textColor;
        if (isSent) {
            // Every property is set in both branches because holders are recycled between sent and
            // received rows.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.container.getLayoutParams();
            params.gravity = Gravity.END;
            holder.container.setLayoutParams(params);
            holder.textContainer.setBackgroundResource(R.drawable.sms_msg_sent);
            textColor = Color.BLACK;
            holder.bodyTv.setTextColor(textColor);
            holder.tsTv.setTextColor(textColor);
            holder.avatarIv.setVisibility(View.GONE);

        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.container.getLayoutParams();
            params.gravity = Gravity.START;
            holder.container.setLayoutParams(params);
            holder.textContainer.setBackgroundResource(R.drawable.sms_msg_received);
            textColor = Color.WHITE;
            holder.bodyTv.setTextColor(textColor);
            holder.tsTv.setTextColor(textColor);
            Drawable drawable;
            // A non-empty name gives a letter avatar coloured by the name. Otherwise the
            // placeholder icon is tinted with the address's colour.
            if (!TextUtils.isEmpty(name)) {
                drawable = builder.build(name.substring(0, 1).toUpperCase(), colorGenerator.getColor(name));
            } else {
                drawable = ContextCompat.getDrawable(holder.itemView.getContext(), R.drawable.ic_sms_contact_placeholder);
                // mutate gives this copy its own state, so the tint does not spread to other users
                // of the same drawable resource.
                drawable = drawable.mutate();
                DrawableCompat.setTintMode(drawable, PorterDuff.Mode.MULTIPLY);
                DrawableCompat.setTint(drawable, colorGenerator.getColor(address));
            }

            if (TextUtils.isEmpty(photoUri)) {
                holder.avatarIv.setImageDrawable(drawable);
            } else {
                // The transformation and base options are created once and reused. Each bind sets
                // this row's drawable as the error and fallback image before loading.
                if (transformation == null) {
                    transformation = new CircleCrop();
                }
                if (options == null) {
                    options =  new RequestOptions().centerCrop().transform(transformation);
                }
                options = options.error(drawable)
                        .fallback(drawable);
                // Loading into the view replaces any earlier request on a recycled holder.
                Glide.with(holder.avatarIv)
                        .load(Uri.parse(photoUri))
                        .apply(options)
                        .into(holder.avatarIv);
            }
            holder.avatarIv.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return smsThreadActivity.smsThreadController.messages.size();
    }

    /**
     * Looks up the row's views once per inflated layout, so binds skip findViewById.
     */
    class SMSHolder extends RecyclerView.ViewHolder {
        ImageView avatarIv;
        FrameLayout container;
        LinearLayout textContainer;
        TextView bodyTv;
        TextView tsTv;
        ProgressBar progressBar;

        public SMSHolder(View itemView) {
            super(itemView);
            avatarIv = (ImageView) itemView.findViewById(R.id.sms_thread_avatar_riv);
            container = (FrameLayout) itemView.findViewById(R.id.sms_thread_msg_container_tv);
            textContainer = (LinearLayout) itemView.findViewById(R.id.sms_thread_text_container);
            bodyTv = (TextView) itemView.findViewById(R.id.sms_thread_msg_body_tv);
            tsTv = (TextView) itemView.findViewById(R.id.sms_thread_msg_ts_tv);
            progressBar = (ProgressBar) itemView.findViewById(R.id.sms_thread_progress);

        }
    }


}
