package com.veldaren.rocketl.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView whose flings travel at half the speed.
 */
public class SlowerRecyclerView extends RecyclerView {
    private static final double FLING_SCALE = 0.5;

    public SlowerRecyclerView(Context context) {
        super(context);
    }

    public SlowerRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlowerRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        return super.fling((int) (velocityX * FLING_SCALE), (int) (velocityY * FLING_SCALE));
    }
}
