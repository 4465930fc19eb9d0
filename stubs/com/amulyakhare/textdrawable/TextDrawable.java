// Stand-in for TextDrawable (com.amulyakhare.textdrawable): a circle filled with one colour with a
// text (such as initials) centred on it, made through builder().
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;

import java.util.Locale;

public class TextDrawable extends ShapeDrawable {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int fontSize;

    private TextDrawable(Builder builder, Shape shape, String text, int color) {
        super(shape);
        getPaint().setColor(color);
        this.text = builder.toUpperCase ? text.toUpperCase(Locale.getDefault()) : text;
        this.fontSize = builder.fontSize;
        textPaint.setColor(builder.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(builder.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getText() {
        return text;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // without a set font size the text is half as high as the shape
        textPaint.setTextSize(fontSize > 0 ? fontSize : Math.min(bounds.width(), bounds.height()) / 2f);
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    public static class Builder {
        private int textColor = Color.WHITE;
        private int fontSize = -1;
        private boolean bold;
        private boolean toUpperCase;

        private Builder() {
        }

        public Builder beginConfig() {
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        /** Text size in pixels. */
        public Builder fontSize(int size) {
            fontSize = size;
            return this;
        }

        public Builder bold() {
            bold = true;
            return this;
        }

        public Builder toUpperCase() {
            toUpperCase = true;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, new OvalShape(), text, color);
        }
    }
}
