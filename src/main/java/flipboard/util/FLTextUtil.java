/*
 * Static helpers for styling and linking text in TextViews. Some append text under a span, two
 * measure or shrink text to fit, and the linkify routines attach URL spans and section-link click
 * spans to a SpannableString. The span classes take their color through ColorSettable, so their
 * draw color can be changed after they are created. linkifyString wraps a plain string and hands
 * it to linkifyText. enableLinkMovement or setLinkTouchListener then make the attached
 * ClickableSpans respond to taps.
 */
package flipboard.util;

import android.graphics.Typeface;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.TransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.ads2.CrashReporter;
import app.ads2.FlipboardOpener;
import app.ads2.TypefaceSpan;
import app.android.util.BottomSheetUtil;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLTextView;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.Ad;
import flipboard.model.FeedSectionLink;
import flipboard.model.ValidSectionLink;
import flipboard.model.ValidSectionLinkConverterKt;
import flipboard.service.Section;
import flipboard.service.FlipboardManager;

import java.util.List;
import java.util.regex.Matcher;

public class FLTextUtil {

    /**
     * Lets a caller recolor a span that is already attached, without rebuilding the text.
     */
    public interface ColorSettable {
        void setColor(int color);
    }

    /**
     * updateDrawState does not call super, so the inherited link styling is skipped and only the
     * stored color is applied.
     */
    public static class FLURLSpan extends URLSpan implements ColorSettable {
        private int color;

        public FLURLSpan(String url, int color) {
            super(url);
            this.color = color;
        }

        @Override // flipboard.util.FLTextUtil.ColorSettable
        public void setColor(int color) {
            this.color = color;
        }

        @Override // android.text.style.URLSpan
        public String getURL() {
            String url = super.getURL();
            if (TextUtils.isEmpty(Uri.parse(url).getScheme())) {
                return "https://" + url;
            }
            return url;
        }

        @Override // android.text.style.CharacterStyle
        public void updateDrawState(TextPaint ds) {
            ds.setColor(this.color);
        }
    }

    /**
     * Subclasses supply onClick and read the color through getColor when they draw, as the
     * section-link span in linkifyText does.
     */
    public static abstract class ColoredClickableSpan extends ClickableSpan implements ColorSettable {
        private int color;

        public ColoredClickableSpan(int color) {
            this.color = color;
        }

        @Override // flipboard.util.FLTextUtil.ColorSettable
        public void setColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return this.color;
        }
    }

    public static void enableLinkMovement(TextView textView) {
        MovementMethod movementMethod = textView.getMovementMethod();
        // LinkMovementMethod is installed only when the view does not already use one and its
        // links are clickable.
        if ((movementMethod == null || !(movementMethod instanceof LinkMovementMethod)) && textView.getLinksClickable()) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public static SpannableStringBuilder appendClickable(SpannableStringBuilder b, String text, ClickableSpan span) {
        // The span starts at the builder's length before the append, so it covers only the new
        // text. For example, appending "cd" to "ab" spans 2 to 4. The same builder is returned so
        // calls can be chained.
        int start = b.length();
        b.append((CharSequence) text);
        b.setSpan(span, start, text.length() + start, 17);
        return b;
    }

    public static SpannableStringBuilder appendColored(SpannableStringBuilder b, String text, int color) {
        int start = b.length();
        b.append((CharSequence) text);
        b.setSpan(new ForegroundColorSpan(color), start, text.length() + start, 17);
        return b;
    }

    public static SpannableStringBuilder appendWithTypeface(SpannableStringBuilder b, String text, Typeface typeface) {
        int start = b.length();
        b.append((CharSequence) text);
        b.setSpan(new TypefaceSpan(typeface), start, text.length() + start, 17);
        return b;
    }

    public static SpannableStringBuilder applyTypefaceStyle(SpannableStringBuilder b, String text, Typeface typeface) {
        // Styles only the first occurrence of text, and does nothing if text is not found. Only
        // the typeface's bold or italic style is applied, not the face itself.
        int index = b.toString().indexOf(text);
        if (index != -1) {
            b.setSpan(new StyleSpan(typeface.getStyle()), index, text.length() + index, 0);
        }
        return b;
    }

    public static float measureTextWidth(TextView textView, CharSequence text) {
        if (text != null) {
            // The view's transformation is applied first, so the width matches the text as it is
            // drawn. A null text measures as 0.
            TransformationMethod transformationMethod = textView.getTransformationMethod();
            if (transformationMethod != null) {
                text = transformationMethod.getTransformation(text, textView);
            }
            return textView.getPaint().measureText(text.toString());
        }
        return 0.0f;
    }

    public static boolean fitsWithinLines(double fontScale, int textSize, int textWidth, int textHeight, int maxLines, int minimumLineHeight, float lineHeightScale) {
        // The divisor is truncated to an int first. For example, with textSize 40, fontScale 1.0
        // and minimumLineHeight 20, the divisor is 2. A textHeight of 7 then gives ceil(3.5) = 4
        // lines, and 4 x (20 + lineHeightScale) is compared with textWidth. If the divisor
        // truncates to 0, the float division is infinite, numLines becomes Integer.MAX_VALUE, and
        // the result is false unless maxLines is that large.
        int numLines = (int) Math.ceil((float) textHeight / (int) (textSize * fontScale / minimumLineHeight));
        return numLines <= maxLines && numLines * (minimumLineHeight + lineHeightScale) <= textWidth;
    }

    public static void setLinkTouchListener(TextView textView) {
        // The listener casts the view to FLTextView, so it can only be attached to an FLTextView.
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override // android.view.View.OnTouchListener
            public boolean onTouch(View v, MotionEvent event) {
                boolean clickHandled = false;
                FLTextView w = (FLTextView) v;
                CharSequence text = w.getText();
                // Spans are looked up on a Spannable built from the text shown at the time of the
                // touch.
                Spannable buffer = Spannable.Factory.getInstance().newSpannable(text);
                int action = event.getAction();
                // Only down (0) and up (1) events are examined. Returning true for a down event on
                // a link keeps the gesture with this listener, so the matching up event arrives
                // and fires the click.
                if (action == 1 || action == 0) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    // If reading the padding throws, the error is reported and the raw touch
                    // coordinates are used.
                    try {
                        x -= w.getTotalPaddingLeft();
                        y -= w.getTotalPaddingTop();
                    } catch (Exception e) {
                        CrashReporter.recordException(e, null);
                    }
                    // Adding the scroll offsets turns view coordinates into layout coordinates, so
                    // a scrolled view still resolves the right character.
                    int x2 = x + w.getScrollX();
                    int y2 = y + w.getScrollY();
                    Layout layout = w.getLayout();
                    if (layout != null) {
                        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y2), x2);
                        // When spans overlap at the offset, only the first one returned is
                        // clicked, and only on the up event.
                        ClickableSpan[] link = (ClickableSpan[]) buffer.getSpans(offset, offset, ClickableSpan.class);
                        if (link.length != 0) {
                            clickHandled = true;
                            if (action == 1) {
                                link[0].onClick(w);
                            }
                        }
                    }
                }
                return clickHandled;
            }
        });
    }

    public static CharSequence linkifyText(final SpannableString text, List<FeedSectionLink> links, final Section section, final Ad ad, final String referrer, int color, boolean linkifyUrls, Typeface font) {
        // The given SpannableString is changed in place and returned. A null text returns an empty
        // string, and nothing is linked.
        if (text == null) {
            return "";
        }
        final FlipboardManager flipboardManager = FlipboardManager.getInstance();
        String entireText = text.toString();
        final Typeface typefaceForLinks = font == null ? flipboardManager.getMediumTypeface() : font;
        if (linkifyUrls) {
            // Each web URL match gets a colored FLURLSpan plus a typeface span over the same
            // range.
            Matcher m = Patterns.WEB_URL.matcher(entireText);
            while (m.find()) {
                String url = m.group();
                FLURLSpan span = new FLURLSpan(url, color);
                text.setSpan(span, m.start(), m.end(), 0);
                text.setSpan(new TypefaceSpan(typefaceForLinks), m.start(), m.end(), 0);
            }
        }
        if (links != null) {
            for (final FeedSectionLink link : links) {
                // referringText takes priority over title. Only its first occurrence in the text
                // is linked. A link with neither field, or whose text is not found, is skipped.
                if (link.referringText != null || link.title != null) {
                    int index = 0;
                    int length = 0;
                    if (link.referringText != null) {
                        index = entireText.indexOf(link.referringText);
                        length = link.referringText.length();
                    } else if (link.title != null) {
                        index = entireText.indexOf(link.title);
                        length = link.title.length();
                    }
                    if (index >= 0) {
                        ClickableSpan span2 = new ColoredClickableSpan(color) {
                            @Override // android.text.style.ClickableSpan
                            public void onClick(View widget) {
                                // Taps are ignored while the manager reports a touch in progress.
                                // A link that does not convert to a ValidSectionLink also does
                                // nothing.
                                if (!flipboardManager.isTouchingScreen()) {
                                    FlipboardActivity activity = (FlipboardActivity) BottomSheetUtil.findActivity(widget.getContext());
                                    ValidSectionLink validSectionLink = ValidSectionLinkConverterKt.toValidSectionLink(link);
                                    if (validSectionLink != null) {
                                        // In boxer mode the section opens through FlipboardOpener
                                        // with a fixed source label. Otherwise SectionLauncher
                                        // opens it with the ad and section attached.
                                        if (FlipboardManager.getInstance().isBoxer()) {
                                            FlipboardOpener.openSection(activity, validSectionLink, true, referrer, null, null, ad, section, "briefing_plus_unknown");
                                        } else {
                                            SectionLauncher.fromSectionLinkWithAd(link, ad, section).open(activity, referrer);
                                        }
                                    }
                                }
                            }

                            @Override // android.text.style.ClickableSpan
                            public void updateDrawState(TextPaint ds) {
                                // The color is read at draw time, so a later setColor takes effect
                                // on the next redraw.
                                ds.setColor(getColor());
                            }
                        };
                        text.setSpan(span2, index, index + length, 0);
                        text.setSpan(new TypefaceSpan(typefaceForLinks), index, index + length, 0);
                    }
                }
            }
        }
        return text;
    }

    public static CharSequence linkifyString(String text, List<FeedSectionLink> links, Section section, Ad ad, String referrer, int color, Typeface font) {
        if (text == null) {
            return "";
        }
        // URL detection is always on for plain strings.
        return linkifyText(new SpannableString(text), links, section, ad, referrer, color, true, font);
    }

    /**
     * Each call that still overflows lowers the size by sizeDecreaseStep, in pixels (unit 0), and
     * recurses until the text fits or the size reaches minTextSize. For example, size 30, step 2
     * and minimum 20 try 28, 26 and so on, down to 20. sizeDecreaseStep must be positive, or the
     * size never drops.
     */
    public static void shrinkTextToFit(TextView textView, String text, int width, int minTextSize, float sizeDecreaseStep) {
        TextPaint paint = textView.getPaint();
        if (paint.measureText(text) > width) {
            float newSize = Math.max(minTextSize, textView.getTextSize() - sizeDecreaseStep);
            textView.setTextSize(0, newSize);
            if (newSize > minTextSize) {
                shrinkTextToFit(textView, text, width, minTextSize, sizeDecreaseStep);
            }
        }
    }

    /**
     * Works only on a SpannedString whose layout is already built, because getLayout is used
     * without a null check.
     */
    public static void ellipsizeToLines(TextView textView, int maxLines) {
        CharSequence seq = textView.getText();
        if (!(seq instanceof SpannedString)) {
            return;
        }
        SpannedString spannable = (SpannedString) seq;
        if (textView.getLineCount() > maxLines) {
            // Cuts 3 characters before the visible end of the last allowed line and adds an
            // ellipsis. For example, maxLines 2 with a visible end of 80 keeps 77 characters. The
            // concatenation produces a plain String, so the original spans are lost.
            String sub = spannable.subSequence(0, textView.getLayout().getLineVisibleEnd(maxLines - 1) - 3) + "…";
            textView.setText(sub);
        }
    }
}
