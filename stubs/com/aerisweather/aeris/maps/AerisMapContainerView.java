package com.aerisweather.aeris.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Stand-in for the Aeris weather SDK's map container (used in layouts): holds one map view. */
public class AerisMapContainerView extends FrameLayout {
    private final AerisMapView aerisMapView;

    public AerisMapContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        aerisMapView = new AerisMapView(context);
        addView(aerisMapView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public AerisMapView getAerisMapView() {
        return aerisMapView;
    }
}
