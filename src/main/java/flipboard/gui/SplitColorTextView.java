package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;

import app.android.util.CommonUtils;

/**
 * A custom text view that draws the part of its text inside a horizontal (x-axis) range in a
 * highlight color, and the rest of the text in a base color.
 */
public class SplitColorTextView extends FLTextView {

    private int baseColor;
    private int highlightColor;
    private int clipStart;
    private int clipEnd;

    public SplitColorTextView(Context context) {
        super(context);
    }

    /**
     * Defines the range (in x-axis offset) for the highlight color.
     */
    public void setColorRange(int baseColor, int highlightColor, int start, int end) {
        this.baseColor = baseColor;
        this.highlightColor = highlightColor;

        // Both ends are clamped to [0, width]. With a width of 300, a range of -20..500 becomes
        // 0..300. Before layout the width is 0, so everything clamps to 0.
        int fixedStart = CommonUtils.clamp(start, 0, getWidth());
        int fixedEnd = CommonUtils.clamp(end, 0, getWidth());
        // Only redraw if needed.
        if (fixedStart != clipStart || fixedEnd != clipEnd) {
            clipStart = fixedStart;
            clipEnd = fixedEnd;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Three clipped passes are used only for a non-empty range that does not span the whole
        // width. Each pass draws the full text, limited to one band.
        if ((clipStart > 0 || clipEnd < getWidth()) && clipStart != clipEnd) {
            canvas.save();
            // Draw first portion.
            setTextColor(baseColor);
            canvas.clipRect(0, 0, clipStart, getHeight());
            super.onDraw(canvas);

            // Draw second portion.
            canvas.restore();
            canvas.save();
            setTextColor(highlightColor);
            canvas.clipRect(clipStart, 0, clipEnd, getHeight());
            super.onDraw(canvas);

            // Draw third portion.
            canvas.restore();
            canvas.save();
            setTextColor(baseColor);
            canvas.clipRect(clipEnd, 0, getWidth(), getHeight());
            super.onDraw(canvas);

            // Restore canvas state.
            canvas.restore();
        } else {
            // Draw without any changes to clipping.
            if (clipStart == 0 && clipEnd == getWidth()) {
                setTextColor(highlightColor);
            } else {
                setTextColor(baseColor);
            }
            super.onDraw(canvas);
        }
    }
}
