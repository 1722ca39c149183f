/*
 * Renders read-only text by doing its own line breaking instead of using the platform text layout.
 * The constructor reads styled attributes into the shared Paint and into configuration fields.
 * measureContent and onDraw both call layoutText, which normalizes the text with collapseText,
 * measures per-character widths into a static buffer, and fills the lines list with TextLine
 * segments and EllipsisLine markers placed by x and baseline y. onDraw then has each segment draw
 * itself with the same Paint. The text, size, corner and max-line mutators clear lines so the next
 * pass rebuilds the layout; otherwise layoutText reuses lines while the view size is unchanged.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.android.util.BottomSheetUtil;
import app.android.util.CommonUtils;
import app.android.util.MessageFormatter;

import listeners.ActiveStateListener;

import flipboard.service.FlipboardManager;

import java.util.ArrayList;
import java.util.List;

import app.ads2.DebugLogger;
import app.ads2.ShareUtils;

import app.res3.AttrRes;
import app.res3.StyleableIds;

/** An optimized, static text view that does not support editing. */
public class FLStaticTextView extends View implements ActiveStateListener, TextIntf {
    /**
     * The loggers gate diagnostics: measureLog turns on timing in onMeasure, and textLog turns on
     * layout tracing, validateLines and the debug overlay in onDraw.
     */
    private static final DebugLogger measureLog = DebugLogger.create("measure");
    private static final DebugLogger textLog = DebugLogger.create("text");
    /**
     * Every instance shares this buffer and each layoutText call refills it, so its entries match
     * the chars buffer only during that call. Its length caps how many characters one layout
     * handles; a 10000-character text is cut to its first 8192 after collapsing.
     */
    private static final float[] charWidths = new float[8192];

    /**
     * One paint serves for both measuring and drawing; typeface, size and shadow are set on it,
     * while the color is copied in only in onDraw from textColor.
     */
    final Paint paint;

    @Override
    public void setText(CharSequence s) {
        setTextInternal(s, null);
    }

    private CharSequence text;
    /**
     * Working buffer for the collapsed text; it grows to the raw text length and is reused, so
     * only the first nchars entries from the last layout are meaningful, and TextLine start/end
     * index into it.
     */
    char[] chars;
    private int textColor;
    private int textSize;
    private int layoutWidth;
    private int layoutHeight;

    // Configuration

    private boolean justify;
    /**
     * Zero means no line limit in layoutText; a positive value also makes collapseText stop at
     * that many newlines.
     */
    private int maxLines;
    private int minLines;
    /**
     * Taken from the lines attribute; when positive, measureContent sizes the height for this many
     * lines, capped by an AT_MOST bound.
     */
    private int displayLines;
    /**
     * When set, TextLine draws mirror x from the right edge, runs are measured with the paint,
     * justification is off and no ellipsis glyph is added.
     */
    boolean rtl;
    /**
     * Corner cutout: lines whose vertical band falls in the corner area must end at cornerPadX
     * (see yIsLow in layoutText).
     */
    private int cornerPadX;
    private int cornerPadY;
    private float lineSpacingMultiplier = 1.0f;
    /**
     * Font leading added between lines; the baseline step is lineHeightBase plus leading.
     */
    public float leading;

    // Width of a space; measured lazily and reset when the paint changes.
    private float spaceWidth;

    // TextLine layout state
    private float maxLineWidth;
    private float fontHeight;
    private float lineHeightBase;
    /**
     * Segments of the current layout; null means the layout must be rebuilt, and layoutText treats
     * non-null plus matching layoutWidth/layoutHeight as a valid cache.
     */
    private List<TextLine> lines;
    private float dashWidth;
    private float ellipsisWidth;
    /**
     * Number of lines placed. It stays 0 when layoutText returns early, and the measured height
     * formula then yields lineHeightBase minus one line step, which is -leading before padding.
     */
    private int lineCount;
    /**
     * Set by mutators and cleared by measureContent after it lays out, forcing a layout even when
     * the measured size equals the cached one.
     */
    private boolean layoutDirty;

    // Diagnostic aids to track down long measurement/layout instances.
    private long measureTimeNanos;
    /**
     * Updated only while measureLog is enabled; together with measureTimeNanos it accumulates the
     * call count and total time of measureContent.
     */
    private int measureCount;

    /**
     * Null means no corner cutout; layoutText tests only for the two enum values.
     */
    private Corner corner;

    public enum Corner {
        TOP_RIGHT, BOTTOM_RIGHT
    }

    public FLStaticTextView(Context context) {
        this(context, null);
    }

    public FLStaticTextView(Context context, AttributeSet attrs) {
        this(context, attrs, AttrRes.textViewStyle);
    }

    /**
     * Attribute values override the local defaults (14 px text, black, no shadow, radius 2), and
     * the locals are copied to fields and the paint after the loop.
     */
    public FLStaticTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources.Theme theme = context.getTheme();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        text = "";

        BottomSheetUtil.initPaint(context, paint);

        int textSize = 14;
        int textColor = Color.BLACK;
        String typefaceName = null;
        int maxLines = 0, minLines = 0, lines = 0;
        int shadowColor = 0;
        float dx = 0, dy = 0, r = 2;
        // When defStyle is nonzero it is passed as the default style resource, with textViewStyle
        // as the default attribute; with defStyle 0 there is no default attribute and
        // textViewStyle is passed as the resource.
        TypedArray a = theme.obtainStyledAttributes(attrs, StyleableIds.FLStaticTextView, defStyle != 0 ? AttrRes.textViewStyle : defStyle, defStyle != 0 ? defStyle : AttrRes.textViewStyle);
        for (int i = 0, count = a.getIndexCount(); i < count; i++) {
            int attr = a.getIndex(i);
            if (attr == StyleableIds.FLStaticTextView_lines) {
                lines = a.getInt(attr, 0);
            } else if (attr == StyleableIds.FLStaticTextView_maxLines) {
                maxLines = a.getInt(attr, 0);
            } else if (attr == StyleableIds.FLStaticTextView_minLines) {
                minLines = a.getInt(attr, 0);
            } else if (attr == StyleableIds.FLStaticTextView_text) {
                text = a.getText(attr);
                setContentDescription(text);
            } else if (attr == StyleableIds.FLStaticTextView_textSize) {
                // The current value is the fallback, so an undefined dimension keeps 14 px.
                int d = textSize;
                textSize = a.getDimensionPixelSize(attr, d);
            } else if (attr == StyleableIds.FLStaticTextView_font) {
                typefaceName = a.getString(attr);
            } else if (attr == StyleableIds.FLStaticTextView_textAlignment) {
                String s = a.getString(attr);
                // Only the value "full" turns on justification; any other value leaves it off.
                if ("full".equals(s)) {
                    justify = true;
                }
            } else if (attr == StyleableIds.FLStaticTextView_lineSpacingMultiplier) {
                lineSpacingMultiplier = a.getFloat(attr, 1.0f);
            } else if (attr == StyleableIds.FLStaticTextView_textColor) {
                textColor = a.getInt(attr, 0);
            } else if (attr == StyleableIds.FLStaticTextView_shadowColor) {
                shadowColor = a.getInt(attr, 0);
            } else if (attr == StyleableIds.FLStaticTextView_shadowDx) {
                dx = a.getFloat(attr, 0);
            } else if (attr == StyleableIds.FLStaticTextView_shadowDy) {
                dy = a.getFloat(attr, 0);
            } else if (attr == StyleableIds.FLStaticTextView_shadowRadius) {
                r = a.getFloat(attr, 0);
            } else if (attr == StyleableIds.FLStaticTextView_rtlAlignment) {
                // 0 forces left-to-right, 1 right-to-left, and 2 follows
                // ShareUtils.isRightToLeftLayoutActive(); other values leave rtl unchanged.
                int align = a.getInt(attr, 0);
                switch (align) {
                    case 0:
                        setRtlAlignment(false);
                        break;
                    case 1:
                        setRtlAlignment(true);
                        break;
                    case 2:
                        setRtlAlignment(ShareUtils.isRightToLeftLayoutActive());
                        break;
                }
            }
        }
        // The TypedArray must be recycled after use, and every value has already been copied out
        // above.
        a.recycle();

        // Without an explicit font, fall back to the android:textStyle attribute.
        if (typefaceName == null) {
            if (attrs != null) {
                String styleStr = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                // The raw attribute string is compared with the bold (0x1) and bold|italic (0x3)
                // flag values; any other string maps to "normal".
                if (styleStr != null && (styleStr.equals("0x1") || styleStr.equals("0x3"))) {
                    typefaceName = "bold";
                } else {
                    typefaceName = "normal";
                }
            } else {
                typefaceName = "normal";
            }
        }

        this.displayLines = lines;
        this.maxLines = maxLines;
        this.minLines = minLines;
        this.textSize = textSize;

        // The typeface lookup through the manager singleton is skipped when isInEditMode() reports
        // a layout-editor preview, which leaves the paint's default typeface.
        if (!isInEditMode()) {
            paint.setTypeface(FlipboardManager.requireInstance().getTypefaceByName(typefaceName));
        }
        // The paint gets the pixel size, and the textSize field keeps the same pixel value for
        // getTextSize.
        paint.setTextSize(textSize);

        // setTextColor only records the color; it reaches the paint in onDraw.
        setTextColor(textColor);
        // A shadow is added only for a nonzero color; its radius stays 2 when only the color is
        // given.
        if (shadowColor != 0) {
            paint.setShadowLayer(r, dx, dy, shadowColor);
        }
    }

    /**
     * Has an empty body, so the calls to it in layout and mutator methods have no effect.
     */
    private void checkLayoutState() {
    }

    /**
     * Lays out the text content into lines, ellipsizing it where it does not fit.
     * @param realWidth the view width
     * @param realHeight the view height
     */
    private void layoutText(int realWidth, int realHeight) {
        checkLayoutState();
        // Cache check: an existing layout for the same width and height is reused, so any mutator
        // that changes layout inputs must set lines to null.
        if (lines != null && layoutWidth == realWidth && layoutHeight == realHeight) {
            return;
        }
        textLog.debug("formatText mw=%d/%d, mh=%d/%d", realWidth, layoutWidth, realHeight, layoutHeight);
        final Paint.FontMetrics m = paint.getFontMetrics();
        fontHeight = m.bottom - m.top;
        // lineHeightBase scales the full font box (bottom minus top) by the spacing multiplier; a
        // 20 px box with multiplier 1.5 gives 30 px. leading is added on top of that for each line
        // step.
        lineHeightBase = fontHeight * lineSpacingMultiplier;
        leading = m.leading;
        layoutWidth = realWidth;
        layoutHeight = realHeight;
        lines = new ArrayList<TextLine>(10);
        lineCount = 0;
        maxLineWidth = 0;
        // Content box without padding; an UNSPECIFIED measure passes Integer.MAX_VALUE here, so mw
        // is then effectively unlimited.
        final int mw = realWidth - (getPaddingLeft() + getPaddingRight());
        final int mh = realHeight - (getPaddingTop() + getPaddingBottom());
        final int nc = text.length();
        // Returns with an empty lines list and lineCount 0 when there is no room for one line,
        // maxLines is negative or there is no text; onDraw then draws nothing.
        if (mw <= 0 || mh < lineHeightBase || maxLines < 0 || nc == 0) {
            return;
        }
        // minLines is a hard minimum: if the height cannot hold that many lines, nothing is laid
        // out. For example, lineHeightBase 20, minLines 3 and mh 50 give 50 < 60, so no lines.
        if (minLines > 0 && mh < lineHeightBase * minLines) {
            return;
        }
        if (chars == null || chars.length < nc) {
            chars = new char[nc];
        }
        // Single-line views drop soft hyphens because keepSoftHyphens is false when maxLines is 1.
        // The returned count is the collapsed length, never more than nc.
        int nchars = collapseText(text, 0, nc, chars, maxLines, maxLines != 1);
        nchars = Math.min(nchars, charWidths.length);
        // Text made only of spaces or stripped control characters collapses to nothing.
        if (nchars == 0) {
            return;
        }
        // charWidths[k] becomes the advance of chars[k], so the width sums below index both arrays
        // with the same position.
        paint.getTextWidths(chars, 0, nchars, charWidths);
        // Space, dash and ellipsis widths are measured together once; setTypeface and
        // setTextSizeUnit reset spaceWidth to 0 so they are measured again.
        if (spaceWidth == 0) {
            float[] textWidths = new float[3];
            paint.getTextWidths(" -\u2026", 0, 3, textWidths);
            spaceWidth = textWidths[0];
            dashWidth = textWidths[1];
            ellipsisWidth = textWidths[2];
        }
        final char[] ta = chars;
        // Starting at -top puts the top of the first line's font box at y 0 of the content area;
        // each wrap adds leading + lineHeightBase.
        float ascent_e6 = -m.top;              // Line baseline; for setting TextLine#y.
        lineCount = 1;
        int ml = maxLines == 0 ? Integer.MAX_VALUE : maxLines;
        // keepLines is how many line steps fit in the height, capped by maxLines. For example, mh
        // 100, lineHeightBase 20 and leading 5 give (100 - 20) / 25 = 3.2, truncated to 3, plus 1
        // = 4 lines, which use 20 + 3 * 25 = 95 px.
        final int keepLines = Math.min(ml, (int) ((mh - lineHeightBase) / (lineHeightBase + leading)) + 1);
        boolean isLastLine = lineCount >= keepLines;
        // collapseText removes control characters, so a char value of 0 never occurs in the text,
        // and ch == 0 serves as the end-of-text marker throughout the loop.
        char ch = ta[0];

        // Parser state
        int i = 0;
        float x = 0;
        boolean firstword = true;

        // TextLine state
        TextLine prevTl = null;
        int prevjs = 0;
        int ljs = 0;
        while (true) {
            // yIsLow is true when the current line lies in the corner area. For TOP_RIGHT, the
            // line's top (baseline plus the negative font top) is above cornerPadY. For
            // BOTTOM_RIGHT, the baseline minus the font top passes mh minus cornerPadY.
            boolean yIsLow = this.corner == Corner.TOP_RIGHT && ascent_e6 + m.top < cornerPadY ||
                    this.corner == Corner.BOTTOM_RIGHT && ascent_e6 - m.top > mh - cornerPadY;

            maxLineWidth = Math.min(maxLineWidth, mw);
            // Inside the corner area the usable width shrinks to the corner's x offset, measured
            // from the content's left edge; elsewhere the full content width is used.
            int layoutMw = yIsLow ? cornerPadX - getPaddingLeft() : mw;

            // Is it time to wrap up?
            if (ch == 0) {

                // Update the max line width.
                maxLineWidth = Math.max(maxLineWidth, x);
                break;
            }

            // There's a keeper word coming up; ignore spaces.
            if (ch == ' ' || ch == '\u200B') {
                // Skips one separator character so that the run starts at the next character.
                ++i;
                if (i == nchars) {
                    ch = 0;
                } else {
                    ch = ta[i];
                }
            }

            // Save our position and parsing state in case we start to exceed the width.
            int lineMark = lines.size();
            // Per-run state: s starts the pending segment, e is the scan position, f starts the
            // part measured for the final width, and c is the lines index where a wrap would cut.
            // cw is the pending segment's width, and ww is the width of segments this run already
            // emitted at soft hyphens.
            int s = i;
            int c = lineMark;
            int f = s;
            int e = s;
            float cw = 0;
            float ww = 0;
            float hyphenWw = 0;
            boolean hh = false;
            boolean needsSpace;

            // Measure the next run of characters (possible word).
            for (;;) {
                // A run ends at the end of text, a newline or a separator with needsSpace set. It
                // also ends where needsSpaceBetween allows a break between two characters, with
                // needsSpace cleared so that no space width follows.
                if (ch == 0 || ch == '\n' || ch == ' ' || ch == '\u200B') {
                    needsSpace = true;
                    break;
                }
                char pch = ch;
                // At a soft hyphen, the part scanned so far is emitted as its own segment if it
                // still fits with a dash after it; the hyphen itself adds no width. Example: x
                // 100, layoutMw 200, part width 80 and dash 6 give 186, which fits, so a segment
                // at x 100 is added and the run continues after the hyphen.
                if (ch == '\u00AD') {
                    float hx = x + ww;
                    if (hx + cw + dashWidth <= layoutMw) {
                        lines.add(new TextLine(s, e, hx, ascent_e6, cw));
                        s = e + 1;
                        ww += cw;
                        cw = 0;
                        firstword = false;
                        // Cleared so that the following word starts a new segment instead of
                        // extending an earlier one.
                        prevTl = null;
                        if (x + ww + dashWidth <= layoutMw) {
                            // Remember the soft hyphen as a break position.
                            c = lines.size();
                            f = s;
                            i = s;
                            hyphenWw = ww;
                            hh = true;
                        }
                    }
                } else {
                    cw += charWidths[e];
                }
                ++e;
                if (e == nchars) {
                    ch = 0;
                } else {
                    ch = ta[e];
                }
                // A break between two characters ends the run without consuming the second one; e
                // then points at it, and the next pass starts there, because the separator skip
                // only consumes spaces.
                if (ch != 0 && needsSpaceBetween(pch, ch)) {
                    textLog.debug("needsspace=false, ch='%c', ch=0x%x", ch, (int) ch);
                    needsSpace = false;
                    break;
                }
            }

            // Calculate the full width of the next word if first on line.
            if (firstword) {
                // Only a run that starts a line is split; a later run that does not fit moves
                // whole to the next line through the overflow branch below.
                float lineX = x + ww;
                if (lineX + measureRun(ta, f, e - f, cw) > layoutMw) {
                    // Drops characters from the end until the run fits, which gives a hard break
                    // inside a word too long for the line; ch is reset to the first dropped
                    // character so that scanning resumes there.
                    while (e > s && lineX + measureRun(ta, f, e - f, cw) > layoutMw) {
                        --e;
                        ch = ta[e];
                        cw -= charWidths[e];
                    }

                    // On the last allowed line, the cut run is shortened further to leave room for
                    // the ellipsis, and layout ends. For LTR text the summed widths make fit equal
                    // to cw.
                    if (isLastLine) {
                        float fit = measureRun(ta, f, e - f, cw);
                        while (e > s && lineX + fit + ellipsisWidth > layoutMw) {
                            --e;
                            cw -= charWidths[e];
                            fit = measureRun(ta, f, e - f, cw);
                        }
                        if (s < e) {
                            lines.add(new TextLine(s, e, lineX, ascent_e6, fit));
                        }
                        textLog.debug("word ellipsis firstWord=%s, s=%d, i=%d, nchars=%d/%d, text=%s", firstword, s, e, nchars, nc, text);
                        // Right-to-left layouts end here without an ellipsis segment.
                        if (!rtl) {
                            lines.add(new EllipsisLine("\u2026", lineX + fit, ascent_e6, ellipsisWidth));
                        }
                        maxLineWidth = Math.max(maxLineWidth, lineX + fit + ellipsisWidth);
                        break;
                    }

                    // The cut part stays on this line, and the dropped tail starts the next line
                    // because i is set to e.
                    lines.add(new TextLine(s, e, lineX, ascent_e6, cw));
                    maxLineWidth = Math.max(maxLineWidth, lineX + cw);

                    // Wrap the line.
                    ascent_e6 += leading + lineHeightBase;
                    ljs = lines.size();
                    ++lineCount;
                    isLastLine = lineCount >= keepLines;
                    i = e;
                    x = 0;
                    firstword = true;
                    prevTl = null;
                    prevjs = 0;
                    continue;
                }
            }

            // w is the width of the part of the run after any soft-hyphen segments, from f to e.
            float w = measureRun(ta, f, e - f, cw);

            // Does the rest still fit on the last line?
            if (isLastLine) {
                float sum = x + ww + w;
                // Room for an ellipsis is reserved unless this run ends the text.
                if (sum + (ch == 0 ? 0 : ellipsisWidth) > layoutMw) {
                    textLog.debug("x=%f, ww=%f, cw=%f, ch=0x%x, mw=%f, sum=%f, i=%d, nchars=%d/%d, text=%s", x, ww, w, (int) ch, layoutMw, sum, e, nchars, nc, text);

                    // Use the character widths of the remaining text as a quick filter.
                    float rem = ch == 0 ? -1 : layoutMw - sum;
                    // rem subtracts the widths of all remaining characters from the space left
                    // after this run; if the rest of the text still fits, no ellipsis is needed
                    // and layout goes on. When ch is 0, the run overflowed the last line with
                    // nothing after it, so rem starts at -1 to force the ellipsis.
                    for (int j = e; j < nchars && rem >= 0; j++) {
                        rem -= charWidths[j];
                    }
                    textLog.debug("remainder=%f", rem);
                    if (rem < 0) {
                        // The ellipsis replaces this run: segments the run added at soft hyphens
                        // (from lineMark on) are removed, and the ellipsis is placed at x, right
                        // after the words already on the line.
                        textLog.debug("ellipsis y=%f, lh=%f, mh=%f, lc=%d, ml=%d, x=%f, mw=%f, ew=%f", ascent_e6, lineHeightBase, mh, lineCount, maxLines, sum, layoutMw, ellipsisWidth);
                        // Remove any previously-added words on this line.
                        lines.subList(lineMark, lines.size()).clear();
                        if (!rtl) {
                            lines.add(new EllipsisLine("\u2026", x, ascent_e6, ellipsisWidth));
                        }
                        maxLineWidth = Math.max(maxLineWidth, x + ellipsisWidth);
                        if (textLog.isEnabled()) {
                            validateLines("ellipsis", layoutMw);
                        }
                        break;
                    }
                }
            }

            float lineX = x + ww;
            float sum = lineX + w;

            // Are we out of room?
            if (sum > layoutMw) {
                // When a soft hyphen break was recorded, the line keeps the segments up to it, so
                // the width placed on this line is reset to hyphenWw.
                if (lineMark < c) {
                    ww = hyphenWw;
                }
                // i is the run start, or the position just after the recorded hyphen, so ch is
                // reset to the first character that moves to the next line. The lines list is then
                // cut at c, which equals lineMark when there was no hyphen break.
                if (i == nchars) {
                    ch = 0;
                } else {
                    ch = ta[i];
                }
                // Remove the words that will move to the next line.
                lines.subList(c, lines.size()).clear();

                // Add the dash if needed.
                if (hh) {
                    // The dash is drawn as an EllipsisLine at the end of the kept part, and its
                    // width is counted in ww.
                    lines.add(new EllipsisLine("-", x + hyphenWw, ascent_e6, dashWidth));
                    ww += dashWidth;
                }

                // Justify the spaces at the end of the line.
                if (justify && !isLastLine && layoutMw > spaceWidth * 50) {
                    // Justification spreads the leftover width over the gaps after justifiable
                    // segments on this line, starting at ljs. The last kept segment's trailing
                    // space is not a gap, so it is not counted when that segment is justifiable.
                    if (justify && prevTl != null && prevTl.justifiable) {
                        --prevjs;
                    }
                    if (prevjs > 0) {
                        // Example: layoutMw 300, x + ww 270 and 3 gaps give a gap of 10. With
                        // spaceWidth 5 the limit is 15, so the segments after each gap shift by
                        // 10, 20 and 30 and the line ends at 300. Larger gaps leave the line
                        // ragged.
                        float gap = (layoutMw - (x + ww)) / prevjs;
                        if (gap < spaceWidth * 3) {
                            float shift = 0;
                            // ljs advances to the end of the list here, so a line is justified at
                            // most once.
                            for (; ljs < lines.size(); ++ljs) {
                                TextLine tl = lines.get(ljs);
                                tl.x += shift;
                                if (tl.justifiable) {
                                    shift += gap;
                                }
                            }
                            maxLineWidth = layoutMw;
                        }
                    }
                }

                // Wrap the line.
                maxLineWidth = Math.max(maxLineWidth, x + ww);
                if (isLastLine) {
                    break;
                }
                // Wrapping leaves i unchanged, so the next pass measures the same run again as the
                // first word of the new line.
                ascent_e6 += leading + lineHeightBase;
                ljs = lines.size();
                ++lineCount;
                isLastLine = lineCount >= keepLines;
                x = 0;
                firstword = true;
                prevTl = null;
                prevjs = 0;
            } else {
                // Add the word to the end of the line.
                if (s < e) {
                    // Outside justification, consecutive words on a line are merged into one
                    // segment, so each line needs fewer draw calls. The width is measured from the
                    // segment start through this word, spaces included.
                    if (prevTl != null && !justify) {
                        prevTl.end = e;
                        prevTl.width = sum - prevTl.x;
                    } else {
                        // A new segment begins a line or, in justify mode, holds each word so it
                        // can be shifted; a word followed by a space is marked justifiable and
                        // counted in prevjs.
                        prevTl = new TextLine(s, e, lineX, ascent_e6, w);
                        lines.add(prevTl);
                        if (ch == ' ') {
                            prevTl.justifiable = true;
                            ++prevjs;
                        }
                    }
                }

                // Update the width so far.
                x += ww + w;

                // A newline ends the line after this word; e is advanced past it so that the next
                // run starts on the following line.
                if (ch == '\n') {
                    // Update the max line width.
                    maxLineWidth = Math.max(maxLineWidth, x + ww);
                    if (isLastLine) {
                        break;
                    }
                    ascent_e6 += leading + lineHeightBase;
                    ljs = lines.size();
                    ++lineCount;
                    isLastLine = lineCount >= keepLines;
                    ++e;
                    if (e == nchars) {
                        ch = 0;
                    } else {
                        ch = ta[e];
                    }
                    x = 0;
                    firstword = true;
                    prevTl = null;
                    prevjs = 0;
                } else if (ch != 0) {
                    // Add a space.
                    if (ch != '\u200B' && needsSpace) {
                        // A zero-width space, or a break found by needsSpaceBetween, adds no
                        // width; only a real space adds spaceWidth.
                        x += spaceWidth;
                    }
                    firstword = false;
                }
                i = e;
            }
        }

        if (textLog.isEnabled()) {
            textLog.info("format mw=%f, mh=%f, ml=%d, lc=%d, wl=%f, fc=%d, \"%s\"", mw, mh, maxLines, lineCount, maxLineWidth, lines.size(), CommonUtils.ellipsize(getText().toString(), 65));
        }
    }

    /**
     * Copies the text into dst and rewrites it in place: line breaks become \n, runs of space
     * characters collapse to one space, and other control and private-use characters are dropped.
     * Writing never overtakes reading, because each output code point takes no more chars than the
     * input it replaces. Returns the new length; for example, "a  b\r\nc" becomes "a b\nc", length
     * 5.
     */
    private static int collapseText(CharSequence s, int begin, int end, char[] dst, int maxLines, boolean keepSoftHyphens) {

        // Copy to a local buffer for use with code point utils.
        TextUtils.getChars(s, begin, end, dst, 0);

        // Translate the local buffer to remove unwanted control characters.
        int p = 0;
        int nlines = 0;
        for (int i = 0; i < end;) {

            // Filter the current code point, advancing i to the next one.
            int cp = Character.codePointAt(dst, i, end);
            i += Character.charCount(cp);

            // A \r directly before \n is dropped, and a lone \r becomes \n.
            if (cp == 0x0D) {

                // Convert \r to \n.
                if (i < end && dst[i] == 0x0A)
                    continue;
                cp = 0x0A;

            } else if (cp != 0x0A && (cp <= ' ' || cp >= 127)) {

                // Only characters outside printable ASCII are filtered here; \n passes through
                // untouched.
                if (cp == '\u00AD') {

                    // Soft hyphens are stripped unless they are kept.
                    if (!keepSoftHyphens)
                        continue;

                } else if (cp == '\u200B' || cp == '\u00A0') {

                    // Keep zero-width spaces as hints for line-breaking.

                    // NBSP must not be crushed by space collapsing.

                } else if (Character.isSpaceChar(cp)) {

                    // A space character is dropped at the start of the output or after another
                    // space, so runs collapse to one ' ' and leading spaces vanish; dst[p - 1] is
                    // the output written so far.
                    if (p == 0 || Character.isSpaceChar(dst[p - 1]))
                        continue;
                    // Collapse spaces for measurement pass.
                    cp = ' ';

                } else if (Character.isISOControl(cp) || Character.getType(cp) == Character.PRIVATE_USE) {
                    // ISO control characters, including tab, are dropped entirely rather than
                    // turned into spaces, so "a\tb" becomes "ab".
                    continue;
                }
            }

            // Stop at the line limit and drop a space before the line break.
            if (cp == '\n') {
                // Stops before the maxLines-th newline, so with maxLines 2, "a\nb\nc" keeps
                // "a\nb". A space just before a kept newline is removed.
                ++nlines;
                if (maxLines > 0 && nlines >= maxLines) {
                    break;
                }
                if (p > 0 && dst[p - 1] == ' ') {
                    --p;
                }
            }

            // toChars writes one or two chars for the code point at p and advances p by that
            // count.
            p += Character.toChars(cp, dst, p);
        }

        // Trim trailing spaces.
        while (p > 0 && Character.isSpaceChar(dst[p - 1]))
            --p;

        return p;
    }

    // RTL text is measured as a whole; otherwise the summed character widths are used.
    private float measureRun(char[] chars, int s, int c, float cw) {
        // Fast path if text is not bidi.
        if (!rtl) {
            // For LTR text, the caller's sum of per-character widths is the run width, which
            // avoids another measure call.
            return cw;
        }

        float width = paint.measureText(chars, s, c);
        // The RTL width is truncated to a whole pixel.
        return (int)width;

    }

    /**
     * Returns true where a line may break directly between pch and ch without a space, and false
     * otherwise; layoutText treats true as the end of a run with no space width after it. The
     * rules are checked in order, so a closing mark in ch or an opening mark in pch blocks a break
     * before any break-after rule applies. For example, "well-known" breaks after '-', while "(a"
     * never breaks after '('.
     */
    private boolean needsSpaceBetween(char pch, char ch) {
        switch (ch) {

            // Closing punctuation stays with the preceding character.
            case ' ':
            case '!':
            case '%':
            case ')':
            case ',':
            case '.':
            case ':':
            case ';':
            case '>':
            case '?':
            case ']':
            case '}':
            case '\u00a2':
            case '\u00a8':
            case '\u00b0':
            case '\u00b7':
            case '\u00bb':
            case '\u02c7':
            case '\u02c9':
            case '\u2015':
            case '\u2016':
            case '\u2019':
            case '\u201d':
            case '\u201e':
            case '\u201f':
            case '\u2020':
            case '\u2021':
            case '\u203a':
            case '\u2103':
            case '\u2236':
            case '\u3001':
            case '\u3002':
            case '\u3003':
            case '\u3006':
            case '\u3009':
            case '\u300b':
            case '\u300c':
            case '\u300d':
            case '\u300e':
            case '\u300f':
            case '\u3011':
            case '\u3015':
            case '\u3017':
            case '\u3019':
            case '\u301e':
            case '\u301f':
            case '\ufe35':
            case '\ufe39':
            case '\ufe3d':
            case '\ufe3f':
            case '\ufe43':
            case '\ufe58':
            case '\ufe5a':
            case '\ufe5c':
            case '\uff01':
            case '\uff02':
            case '\uff05':
            case '\uff07':
            case '\uff09':
            case '\uff0c':
            case '\uff0e':
            case '\uff1a':
            case '\uff1b':
            case '\uff1f':
            case '\uff3d':
            case '\uff40':
            case '\uff5c':
            case '\uff5d':
            case '\uff5e':
            case '\uff60':
                return false;
        }

        switch (pch) {

            // Opening punctuation and currency signs stay with the following character.
            case '$':
            case '(':
            case '*':
            case ',':
            case '[':
            case '\u00a3':
            case '\u00a5':
            case '\u00ab':
            case '\u00b7':
            case '\u2018':
            case '\u201c':
            case '\u3008':
            case '\u300a':
            case '\u300c':
            case '\u300e':
            case '\u3010':
            case '\u3014':
            case '\u3016':
            case '\u3018':
            case '\u301d':
            case '\ufe57':
            case '\ufe59':
            case '\ufe5b':
            case '\uff04':
            case '\uff08':
            case '\uff0e':
            case '\uff3b':
            case '\uff5b':
            case '\uff5f':
            case '\uffe1':
            case '\uffe5':
                return false;
        }

        switch (pch) {

            // A break is allowed after these.
            case '-':
            case '\u00b7':
            case '\u3001':
            case '\u3002':
            case '\u3009':
            case '\u300b':
            case '\u3011':
            case '\uff02':
            case '\uff07':
            case '\uff09':
            case '\uff0c':
            case '\uff0e':
            case '\uff1f':
            case '\uff5d':
                return true;
        }

        // CJK ideographs, hiragana and katakana extensions break between characters.
        if (pch >= 0x4E00 && pch <= 0x9FAF)
            return true;
        // A CJK unified ideograph on either side allows a break, so ideographic text can wrap
        // between any two characters the punctuation rules above do not exclude.
        if (ch >= 0x4E00 && ch <= 0x9FAF)
            return true;

        // Hiragana allows a break only where text enters or leaves that block, not between two
        // hiragana; the katakana phonetic extension block below follows the same rule.
        if (pch >= 0x3040 && pch <= 0x309F)
            return ch < 0x3040 || ch > 0x309F;
        if (ch >= 0x3040 && ch <= 0x309F)
            return pch < 0x3040 || pch > 0x309F;
        if (pch >= 0x31F0 && pch <= 0x31FF)
            return ch < 0x31F0 || ch > 0x31FF;
        return ch >= 0x31F0 && ch <= 0x31FF && (pch < 0x31F0 || pch > 0x31FF);

    }

    /** Accessor. */
    public int getLineCount() {
        return lineCount;
    }

    /**
     * Distance between the baselines of consecutive lines.
     */
    public float getLineHeight() {
        return lineHeightBase + leading;
    }

    public int getMaxLines() {
        return maxLines;
    }

    public int getMinLines() {
        return minLines;
    }

    public Paint getPaint() {
        return paint;
    }

    public CharSequence getText() {
        return text;
    }

    /**
     * Returns the stored value, which the constructor sets in pixels but setTextSizeUnit sets to
     * its unconverted argument.
     */
    public float getTextSize() {
        return textSize;
    }

    /** Mutator. */
    public void setTextInternal(CharSequence s, String languageTag) {
        checkLayoutState();
        // Null is treated as empty text.
        if (s == null) s = "";

        // Equal text returns before any invalidation, so setting the same string again keeps the
        // current layout and content description.
        if (s.equals(this.text)) {
            return;
        }
        setContentDescription(s);

        this.text = s;
        // Clearing lines and setting layoutDirty makes both measureContent and the next layoutText
        // rebuild the layout.
        lines = null;
        layoutDirty = true;
        invalidate();
        requestLayout();
        // Only switch to RTL when the language is known to be RTL.
        if (ShareUtils.getRtlFlag(languageTag) == 1) {
            // rtl is only ever switched on here; a later text with another language tag leaves rtl
            // and justify as they are.
            justify = false;
            rtl = true;
        }
    }

    /** Mutator. */
    public void setTextSizeUnit(int unit, int textSize) {
        checkLayoutState();
        // The paint gets the converted pixel size; for example, TypedValue.COMPLEX_UNIT_DIP with
        // 14 on a density of 2 gives 28 px.
        paint.setTextSize(TypedValue.applyDimension(unit, textSize, getContext().getResources().getDisplayMetrics()));
        // Forces the space, dash and ellipsis widths to be measured again at the next layout.
        spaceWidth = 0;
        lines = null;
        layoutDirty = true;
        requestLayout();
        invalidate();

        this.textSize = textSize;
    }

    /** Mutator. */
    public void setCornerOffsets(Corner corner, int cornerPadX, int cornerPadY) {
        checkLayoutState();
        // Layout is invalidated only when a value differs; forceLayout marks the view for layout
        // on the next pass without requesting one itself.
        if (cornerPadX != this.cornerPadX || cornerPadY != this.cornerPadY || corner != this.corner) {
            this.cornerPadX = cornerPadX;
            this.cornerPadY = cornerPadY;
            this.corner = corner;
            lines = null;
            layoutDirty = true;
            forceLayout();
        }
    }

    /**
     * A run of chars [start, end) drawn at x and baseline y relative to the content area. width is
     * the measured width used for line bookkeeping and justification, and justifiable marks a word
     * followed by a space.
     */
    class TextLine {
        int start, end;
        float x, y;
        float width;
        boolean justifiable;

        TextLine(int s, int e, float x, float y, float width) {
            this.start = s;
            this.end = e;
            this.x = x;
            this.y = y;
            this.width = width;
        }

        void draw(Canvas canvas) {
            // In RTL the width is measured again and x is mirrored from the right edge of the
            // view, so a segment at x 0 ends at that edge; with onDraw's shift by -paddingRight it
            // ends at the right padding.
            if (rtl) {
                width = paint.measureText(new String(chars, start, end-start));
                canvas.drawText(chars, start, end - start, getWidth() - width - x, y, paint);
            } else {
                canvas.drawText(chars, start, end - start, x, y, paint);
            }
        }

        String getLineText() {
            return new String(chars, start, end - start);
        }

        @Override
        public String toString() {
            return MessageFormatter.format("%d-%d,%f,%f,%f,%s%s", start, end, x, y, width, justifiable ? "#," : "", getLineText());
        }
    }

    /**
     * Draws its own string instead of chars; start and end span that string, so getLineText and
     * validateLines work for both kinds of segment.
     */
    class EllipsisLine extends TextLine {
        final String ellipsisText;

        EllipsisLine(String ellipsisText, float x, float y, float width) {
            super(0, ellipsisText.length(), x, y, width);
            this.ellipsisText = ellipsisText;
        }

        @Override
        void draw(Canvas canvas) {
            canvas.drawText(ellipsisText, x, y, paint);
        }

        @Override
        String getLineText() {
            return ellipsisText;
        }

        @Override
        public String toString() {
            return MessageFormatter.format("%f,%f,%s", x, y, ellipsisText);
        }
    }

    /**
     * Logs a warning for each segment that ends past mw, starts left of 0, or whose stored width
     * differs from the paint's measurement; layoutText runs it only while textLog is enabled.
     */
    private void validateLines(String what, int mw) {
        if (lines != null) {
            for (TextLine tl : lines) {
                if (tl.x + tl.width > mw) {
                    DebugLogger.mainLogger.warn("invalid line width: %f > %f, %s", tl.x + tl.width, mw, tl);
                }
                if (tl.x < 0) {
                    DebugLogger.mainLogger.warn("invalid x position: %s", tl);
                }
                if (tl.width != paint.measureText(tl.getLineText())) {
                    DebugLogger.mainLogger.warn("invalid string width: %f != %f, %s", tl.width, paint.measureText(tl.getLineText()), tl);
                }
            }


            StringBuilder s = new StringBuilder();
            for (TextLine tl : lines) {
                if (s.length() > 0) s.append("|");
                s.append(tl.toString());
            }
        }
    }

    /**
     * Resolves the string resource and sets it as text with no language tag.
     */
    public void setText(int resId) {
        setText(getContext().getString(resId));
    }

    @Override
    public void setTextColor(int color) {
        // Only stored; onDraw copies it into the paint before drawing, so no relayout is needed.
        textColor = color;
        invalidate();
    }
    public void setTextColorResource(int resid) {
        setTextColor(ContextCompat.getColor(getContext(), resid));
    }

    public void setTypeface(Typeface typeface) {
        checkLayoutState();
        paint.setTypeface(typeface);
        // Resets the cached space, dash and ellipsis widths but keeps lines, so an existing layout
        // for the same size is reused until something else clears it.
        spaceWidth = 0;
    }

    public void setRtlAlignment(boolean value) {
        rtl = value;
        // Turning RTL off does not turn justification back on.
        if (rtl) justify = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Debug overlay: tints the whole view and the padded content area, crosses the view with
        // two diagonals and outlines the corner area.
        if (textLog.isEnabled()) {
            Paint pen = new Paint();
            pen.setColor(0x25e04020);
            canvas.drawRect(0, 0, getWidth(), getHeight(), pen);
            pen.setColor(0x25f05040);
            canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), pen);

            pen.setColor(0xff0000ff);
            canvas.drawLine(0, 0, getWidth(), getHeight(), pen);
            canvas.drawLine(0, getHeight(), getWidth(), 0, pen);
            if (cornerPadX > 0 || cornerPadY > 0) {
                pen.setColor(0xff8833ee);
                canvas.drawRect(cornerPadX, 0, getWidth(), cornerPadY, pen);
            }
        }

        // Lays out for the actual view size; the lines from measuring are reused only when the
        // measured size matches, otherwise they are computed again.
        layoutText(getWidth(), getHeight());
        paint.setColor(textColor);

        if (rtl) {
            // TextLine mirrors RTL positions from the full view width, so shifting left by the
            // right padding keeps the text inside it; LTR shifts right by the left padding.
            canvas.translate(-getPaddingRight(), getPaddingTop());
        } else {
            canvas.translate(getPaddingLeft(), getPaddingTop());
        }
        // Keep the text vertically centered in the line when a line spacing multiplier is set.
        if (lineSpacingMultiplier != 1.0f) {
            // Example: lineHeightBase 30 and fontHeight 20 shift every line down by 5, half of the
            // added space.
            canvas.translate(0.0f, (lineHeightBase - fontHeight) / 2.0f);
        }

        for (TextLine line : lines) {
            line.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The timing wraps measureContent only while measureLog is enabled, adding to the call
        // count and total nanoseconds.
        if (measureLog.isEnabled()) {
            ++measureCount;
            final long start = System.nanoTime();
            measureContent(widthMeasureSpec, heightMeasureSpec);
            measureTimeNanos += System.nanoTime() - start;
        } else {
            measureContent(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void measureContent(int widthMeasureSpec, int heightMeasureSpec) {
        int calculatedWidth = MeasureSpec.getSize(widthMeasureSpec);
        int calculatedHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int epwMode = MeasureSpec.getMode(widthMeasureSpec);
        int ephMode = MeasureSpec.getMode(heightMeasureSpec);

        // A fixed line count turns the height into an exact dimension.
        if (displayLines > 0) {
            // Font metrics are computed here because layoutText may not have run yet.
            final Paint.FontMetrics fm = paint.getFontMetrics();
            fontHeight = fm.bottom - fm.top;
            lineHeightBase = fontHeight * lineSpacingMultiplier;
            leading = fm.leading;
            if (ephMode == MeasureSpec.AT_MOST) {
                // AT_MOST keeps displayLines unless fewer lines fit. For example, a bound of 70,
                // lineHeightBase 20 and leading 5 give (70 - 20) / 25 = 2, plus 1 = 3 lines, so
                // the height becomes ceil(20 + 2 * 25) = 70 plus padding.
                final int ml = Math.min(displayLines, (int) ((calculatedHeight - lineHeightBase) / (lineHeightBase + leading)) + 1);
                calculatedHeight = getPaddingTop() + (int) Math.ceil(lineHeightBase + ((ml - 1) * (leading + lineHeightBase))) + getPaddingBottom();
                ephMode = MeasureSpec.EXACTLY;
            } else if (ephMode == MeasureSpec.UNSPECIFIED) {
                // UNSPECIFIED uses exactly displayLines; an EXACTLY height is left as given.
                calculatedHeight = getPaddingTop() + (int) Math.ceil(lineHeightBase + ((displayLines - 1) * (leading + lineHeightBase))) + getPaddingBottom();
                ephMode = MeasureSpec.EXACTLY;
            }
        }

        // With both dimensions exact, no layout happens while measuring; onDraw lays out on the
        // first draw.
        if (epwMode == MeasureSpec.EXACTLY && ephMode == MeasureSpec.EXACTLY) {
            setMeasuredDimension(calculatedWidth, calculatedHeight);
            return;
        }

        // Unspecified dimensions are unlimited for layout.
        if (epwMode == MeasureSpec.UNSPECIFIED) {
            // Integer.MAX_VALUE makes layoutText treat the dimension as unbounded.
            calculatedWidth = Integer.MAX_VALUE;
        }
        if (ephMode == MeasureSpec.UNSPECIFIED) {
            calculatedHeight = Integer.MAX_VALUE;
        }

        // Layout text if necessary.
        if (calculatedHeight != this.layoutHeight || calculatedWidth != this.layoutWidth && calculatedWidth != getPaddingLeft() + (int) Math.ceil(maxLineWidth) + getPaddingRight() || layoutDirty) {
            // A new layout is built on a height change, when dirty, or on a width change unless
            // the new width equals the width this view reported from its last layout (&& binds
            // tighter than ||). That exemption avoids redoing the layout when a parent measures
            // again with the wrapped width.
            layoutText(calculatedWidth, calculatedHeight);
            layoutDirty = false;
        }

        // Use the laid out size for dimensions that are not exact.
        if (epwMode != MeasureSpec.EXACTLY) {
            // A wrap-content width follows the widest line; for example, maxLineWidth 123.4 with 8
            // px padding on each side gives 8 + 124 + 8 = 140.
            calculatedWidth = getPaddingLeft() + (int) Math.ceil(maxLineWidth) + getPaddingRight();
        }
        if (ephMode != MeasureSpec.EXACTLY) {
            // The height covers lineCount lines: one lineHeightBase plus a step of leading +
            // lineHeightBase for each extra line.
            calculatedHeight = getPaddingTop() + (int) Math.ceil(lineHeightBase + (lineCount - 1) * (leading + lineHeightBase)) + getPaddingBottom();
        }
        // Negative results, such as from lineCount 0 with a positive leading and no padding, are
        // clamped to 0.
        setMeasuredDimension(Math.max(0, calculatedWidth), Math.max(0, calculatedHeight));
    }

    /**
     * Returns its argument unchanged.
     */
    @Override
    public boolean checkBoolean(boolean yorn) {
        return yorn;
    }

    public void setMaxLines(int maxLines) {
        // Zeroing the cached size and clearing lines makes the next measure pass and layoutText
        // call compute the layout again.
        layoutHeight = 0;
        layoutWidth = 0;
        lines = null;
        this.maxLines = maxLines;
    }

    /**
     * Only stored; it takes effect the next time layoutText computes a layout.
     */
    public void setMinLines(int minLines) {
        this.minLines = minLines;
    }

    /**
     * Only stored; lineHeightBase picks it up the next time layoutText or a displayLines measure
     * computes it.
     */
    public void setLineSpacingMultiplier(float lineSpacingMultiplier) {
        this.lineSpacingMultiplier = lineSpacingMultiplier;
    }
}
