/*
 * Reads up to numTerms matching lines from a bundled resource rather than a server. A missing or
 * unreadable list, or a category with no match, reaches the listener as onTrendingViewError with
 * ERROR_NO_TERMS. That error is posted to the main looper, as the ready call is.
 */
package com.yahoo.search.android.trending.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.yahoo.search.android.trending.settings.TrendingViewSettings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Stand-in for the Yahoo trending search SDK (an ad service): the terms of the requested category
 * come from the list {@code terms.txt} beside it ("category|term|sponsored" lines). Each term is a
 * TextView carrying a URLSpan to a search for it; sponsored terms carry a compound drawable.
 */
public class TrendingView {

    public static final int ERROR_NO_TERMS = 1;

    public void initialize(final Context context, final ITrendingViewListener listener,
                           final TrendingViewSettings settings) {
        final ArrayList<String[]> terms = new ArrayList<>();
        try (InputStream in = TrendingView.class.getResourceAsStream("terms.txt")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null && terms.size() < settings.numTerms; line = reader.readLine()) {
                String[] parts = line.split("\\|");
                if (parts.length == 3 && parts[0].equalsIgnoreCase(settings.category.name())) {
                    terms.add(parts);
                }
            }
        } catch (Exception e) {
            terms.clear();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (terms.isEmpty()) {
                    listener.onTrendingViewError(ERROR_NO_TERMS, "no terms for " + settings.category);
                    return;
                }
                ArrayList<TextView> views = new ArrayList<>();
                for (String[] term : terms) {
                    TextView view = new TextView(context);
                    SpannableString text = new SpannableString(term[1]);
                    String url = "https://search.yahoo.com/search?p=" + Uri.encode(term[1])
                            + "&type=" + Uri.encode(settings.typeTag);
                    text.setSpan(new URLSpan(url), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    view.setText(text);
                    if (Boolean.parseBoolean(term[2])) {
                        Drawable badge = new ColorDrawable(Color.rgb(0x40, 0x00, 0x90));
                        badge.setBounds(0, 0, 16, 16);
                        view.setCompoundDrawables(badge, null, null, null);
                    }
                    views.add(view);
                }
                listener.onTrendingViewReady(views);
            }
        });
    }
}
