package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;

/**
 * Stand-in for the TextDrawable library's TextDrawable: a letter drawn in white, centred on a
 * coloured shape (round or rectangle), with an optional darker border.
 */
public class TextDrawable extends ShapeDrawable {

    private final String text;
    private final Paint textPaint;
    private final Paint borderPaint;
    private final int borderThickness;
    private final boolean round;

    private TextDrawable(Builder builder) {
        super(builder.round ? new OvalShape() : new RectShape());
        text = builder.text;
        round = builder.round;
        borderThickness = builder.borderThickness;
        getPaint().setColor(builder.color);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textPaint.setTextAlign(Paint.Align.CENTER);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderThickness);
        borderPaint.setColor(Color.rgb((int) (0.9f * Color.red(builder.color)),
                (int) (0.9f * Color.green(builder.color)), (int) (0.9f * Color.blue(builder.color))));
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        if (borderThickness > 0) {
            RectF rect = new RectF(r);
            rect.inset(borderThickness / 2f, borderThickness / 2f);
            if (round) {
                canvas.drawOval(rect, borderPaint);
            } else {
                canvas.drawRect(rect, borderPaint);
            }
        }
        int width = r.width();
        int height = r.height();
        textPaint.setTextSize(Math.min(width, height) / 2f);
        canvas.drawText(text, r.left + width / 2f,
                r.top + height / 2f - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return -1;
    }

    /** Chooses the shape, or opens the look settings. */
    public interface IShapeBuilder {
        IConfigBuilder beginConfig();

        /**
         * Only the round shape is offered here; the library's shape builder also offers rect and
         * roundRect choices, plus direct build methods.
         */
        IBuilder round();
    }

    /** Look settings. */
    public interface IConfigBuilder {
        /**
         * Only a border can be set here; the library's config builder also sets text colour, font,
         * font size, bold, upper case and size.
         */
        IConfigBuilder withBorder(int thickness);

        IShapeBuilder endConfig();
    }

    /** Makes a drawable for a text and colour. */
    public interface IBuilder {
        TextDrawable build(String text, int color);
    }

    private static class Builder implements IShapeBuilder, IConfigBuilder, IBuilder {
        private String text = "";
        private int color = Color.GRAY;
        private int borderThickness;
        private boolean round;

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public IConfigBuilder withBorder(int thickness) {
            borderThickness = thickness;
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public IBuilder round() {
            round = true;
            return this;
        }

        @Override
        public TextDrawable build(String text, int color) {
            this.text = text;
            this.color = color;
            return new TextDrawable(this);
        }
    }
}
