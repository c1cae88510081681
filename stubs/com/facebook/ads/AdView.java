package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Stand-in for a Facebook Audience Network banner (an ad service): loading shows a plain
 * placeholder labelled with its placement id.
 */
public class AdView extends RelativeLayout {

    private final String placementId;
    private final AdSize adSize;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    /**
     * Shows a grey label, 300 by 250 dp scaled by density; no ad request is sent, unlike the SDK.
     */
    public void loadAd() {
        removeAllViews();
        TextView label = new TextView(getContext());
        label.setText("Ad " + placementId);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(Color.DKGRAY);
        label.setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        float density = getResources().getDisplayMetrics().density;
        addView(label, new LayoutParams((int) (adSize.getWidth() * density), (int) (adSize.getHeight() * density)));
    }

    public String getPlacementId() {
        return placementId;
    }
}
