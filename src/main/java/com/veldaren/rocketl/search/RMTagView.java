/*
 * Keeps each Tag with one TextView child at the same index, plus two parallel lists: drawn
 * (whether the drawn listener has been told) and rowOf (the row chosen by the last measure).
 * onMeasure wraps the children into rows and fills rowOf. onLayout then places the children by
 * rowOf, collapses those in hidden rows, and fires the drawn callback, so it relies on a measure
 * pass having run since the children last changed.
 */
package com.veldaren.rocketl.search;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cunoraz.tagview.Tag;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays tags out in rows, left to right, each tag a rounded TextView child. Rows past
 * {@link #setMaxRowCount(int)} are not shown. A tag is reported to the drawn listener the first
 * time it is laid out in a shown row, and to the click listener when tapped.
 */
public class RMTagView extends ViewGroup {

    public interface OnTagDrawnListener {
        void onTagDrawn(Tag tag, int position);
    }

    public interface OnTagClickListener {
        void onTagClick(Tag tag, int position);
    }

    private final List<Tag> tags = new ArrayList<>();
    private final List<Boolean> drawn = new ArrayList<>();
    /**
     * onLayout stops at this list's size, so a child added after the last measure is not placed
     * until the next measure.
     */
    private final List<Integer> rowOf = new ArrayList<>();
    private OnTagDrawnListener tagDrawnListener;
    private OnTagClickListener tagClickListener;
    /**
     * MAX_VALUE means every row is shown.
     */
    private int maxRowCount = Integer.MAX_VALUE;
    /**
     * The gap in pixels both between tags in a row and between rows.
     */
    private final int spacing;

    public RMTagView(Context context) {
        this(context, null);
    }

    public RMTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = dp(6);
    }

    public void setTagDrawnListener(OnTagDrawnListener listener) {
        tagDrawnListener = listener;
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        tagClickListener = listener;
    }

    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
        requestLayout();
    }

    public void addTags(List<Tag> newTags) {
        for (Tag tag : newTags) {
            // The index is captured for the click listener; tags are only appended, and removeAll
            // restarts from zero, so it stays equal to the child index.
            final int position = tags.size();
            tags.add(tag);
            drawn.add(false);
            addView(tagView(tag, position));
        }
    }

    public void removeAll() {
        tags.clear();
        drawn.clear();
        removeAllViews();
    }

    private TextView tagView(final Tag tag, final int position) {
        TextView view = new TextView(getContext());
        view.setText(tag.text);
        view.setTextColor(tag.tagTextColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.tagTextSize);
        view.setGravity(Gravity.CENTER);
        view.setSingleLine(true);
        view.setPadding(dp(10), dp(5), dp(10), dp(5));
        StateListDrawable background = new StateListDrawable();
        // The pressed entry must come first: StateListDrawable takes the first matching entry, and
        // the empty state set matches every state.
        background.addState(new int[]{android.R.attr.state_pressed}, rounded(tag.layoutColorPress, tag.radius));
        background.addState(new int[]{}, rounded(tag.layoutColor, tag.radius));
        view.setBackground(background);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tagClickListener != null) {
                    tagClickListener.onTagClick(tag, position);
                }
            }
        });
        return view;
    }

    private GradientDrawable rounded(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    /**
     * The cast truncates; for example, 10dp at density 1.75 gives 17 px, not 18.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int available = width - getPaddingLeft() - getPaddingRight();
        // With no width limit nothing wraps, so every tag lands in row 0.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            available = Integer.MAX_VALUE;
        }
        rowOf.clear();
        int row = 0;
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A tag wider than the row is measured down to the row's width; the max with 0 keeps
            // the size from going negative when the padding exceeds the width.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(available, 0), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // x includes the trailing spacing. With 200 available, spacing 10 and tags 80 wide, x
            // reaches 180 after two tags, so 180 + 80 > 200 moves the third to row 1. The x > 0
            // test lets an oversized tag still occupy a row alone.
            if (x > 0 && x + child.getMeasuredWidth() > available) {
                row++;
                x = 0;
                height += rowHeight + spacing;
                rowHeight = 0;
            }
            rowOf.add(row);
            x += child.getMeasuredWidth() + spacing;
            // Hidden rows add no height.
            if (row < maxRowCount) {
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
        }
        // With maxRowCount 1 and two rows, the wrap added row 0's height plus spacing; this takes
        // the spacing back, which leaves row 0's height plus padding.
        if (row >= maxRowCount) {
            height -= spacing;
        }
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int currentRow = 0;
        int rowHeight = 0;
        for (int i = 0; i < getChildCount() && i < rowOf.size(); i++) {
            View child = getChildAt(i);
            // A new row resets x and moves y down by the previous row's height plus spacing.
            if (rowOf.get(i) != currentRow) {
                currentRow = rowOf.get(i);
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            // A zero-size layout keeps the tag invisible and skips the drawn callback for it.
            if (currentRow >= maxRowCount) {
                child.layout(0, 0, 0, 0);
                continue;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + spacing;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            // The callback fires only on the first layout that shows the tag, so raising
            // maxRowCount later reports the newly shown tags.
            if (!drawn.get(i)) {
                drawn.set(i, true);
                if (tagDrawnListener != null) {
                    tagDrawnListener.onTagDrawn(tags.get(i), i);
                }
            }
        }
    }
}
