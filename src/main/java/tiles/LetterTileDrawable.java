/*
 * Draws a rounded rectangle filled with one colour and paints white text centred on it. The
 * Builder holds the intrinsic size and font, and roundRect hands them to the private constructor.
 * The constructor copies the size, so later builder changes leave tiles already made unchanged.
 * Text size and position are worked out on each draw from the current bounds.
 */
package tiles;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import java.util.Arrays;

/**
 * A tile showing a letter centred on a coloured rounded rectangle, used in place of a missing image.
 */
public class LetterTileDrawable extends ShapeDrawable {

    private final Paint textPaint;
    private final String text;
    private final int width;
    private final int height;

    private LetterTileDrawable(Builder builder, String text, int color, float radius) {
        // Eight radii, an x and a y for each corner, all the same; with no inner rectangle the
        // shape is filled solid.
        super(new RoundRectShape(roundedCorners(radius), null, null));
        this.text = text;
        this.width = builder.width;
        this.height = builder.height;
        getPaint().setColor(color);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(builder.font);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private static float[] roundedCorners(float radius) {
        float[] radii = new float[8];
        Arrays.fill(radii, radius);
        return radii;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // The text is half the shorter side, e.g. bounds of 120 × 80 give 40 px.
        textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
        // ascent is negative and descent positive, so half their sum is how far the middle of the
        // glyphs sits from the baseline. Subtracting it centres them, e.g. ascent −30 and descent
        // 8 put the baseline 11 px below centreY.
        float baseline = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.centerX(), baseline, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    /** Sets the size and font of a tile, then makes it. */
    public static class Builder {
        /**
         * −1 leaves the tile without an intrinsic size, so it takes whatever bounds it is given.
         */
        private int width = -1;
        private int height = -1;
        private Typeface font = Typeface.DEFAULT;

        /**
         * configure and done change nothing and return the same builder, so the chain simply
         * continues.
         */
        public Builder configure() {
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder font(Typeface font) {
            this.font = font;
            return this;
        }

        public Builder done() {
            return this;
        }

        /**
         * The int radius is widened to float and used for every corner.
         */
        public LetterTileDrawable roundRect(String text, int color, int radius) {
            return new LetterTileDrawable(this, text, color, radius);
        }
    }
}
