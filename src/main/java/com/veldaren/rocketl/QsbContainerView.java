package com.veldaren.rocketl;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.veldaren.rocketl.search.SearchActivity;

/**
 * The search bar on the home page: a tap opens the search screen.
 */
public class QsbContainerView extends FrameLayout implements View.OnClickListener {

    public QsbContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        getContext().startActivity(new Intent(getContext(), SearchActivity.class));
    }
}
