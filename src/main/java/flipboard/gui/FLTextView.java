/*
 * A TextView that applies the app's typeface chosen by name, from a fontName attribute or, failing
 * that, from the bold flag of textStyle. It also applies paint flags through BottomSheetUtil when
 * not in edit mode. Setting spanned text that has any spans installs the link touch listener from
 * FLTextUtil. updateSpanColors recolours every ColorSettable span in the current text.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spanned;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import app.android.util.BottomSheetUtil;

import flipboard.service.FlipboardManager;
import flipboard.util.FLTextUtil;

import app.res3.ColorRes2;
import app.res3.StyleableIds;

public class FLTextView extends AppCompatTextView implements TextIntf {

    /**
     * When no fontName is given, attributes is dereferenced for textStyle, so callers pass a
     * non-null AttributeSet. Raw values "0x1" and "0x3" (bold and bold|italic) select "bold", and
     * everything else selects "normal".
     */
    private void applyTextStyle(AttributeSet attributes) {
        Context context = getContext();
        TypedArray typedArray = context.obtainStyledAttributes(attributes, StyleableIds.FontAttrs);
        String fontName = typedArray.getString(StyleableIds.fontName);
        typedArray.recycle();
        if (fontName == null) {
            String bold = attributes.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
            if (bold != null && (bold.equals("0x1") || bold.equals("0x3"))) {
                fontName = "bold";
            } else {
                fontName = "normal";
            }
        }
        if (!isInEditMode()) {
            setTypeface(FlipboardManager.requireInstance().getTypefaceByName(fontName));
        }
    }

    public void applyTextSize(int size, int sizeRes) {
        super.setTextSize(size, sizeRes);
    }

    /**
     * Picks the highlight or default colour resource and sets it on every ColorSettable span
     * across the whole text. Plain text or text without such spans returns with no redraw.
     * Otherwise postInvalidate queues a redraw, and it can be called from any thread.
     */
    public void updateSpanColors(boolean highlight) {
        int color = ContextCompat.getColor(getContext(), highlight ? ColorRes2.colorHighlight : ColorRes2.colorDefault);
        CharSequence charSequence = getText();
        if (charSequence instanceof Spanned) {
            Spanned spanned = (Spanned) charSequence;
            FLTextUtil.ColorSettable[] spans = spanned.getSpans(0, spanned.length(), FLTextUtil.ColorSettable.class);
            if (spans.length == 0) {
                return;
            }
            for (FLTextUtil.ColorSettable span : spans) {
                span.setColor(color);
            }
            postInvalidate();
        }
    }

    @Override
    public void setText(final CharSequence text, BufferType type) {
        // Spans of any type trigger the link touch listener, and it is installed before
        // super.setText. Nothing here removes it when plain text is set later.
        if (text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), Object.class).length > 0) {
            FLTextUtil.setLinkTouchListener(this);
        }
        super.setText(text, type);
    }

    public FLTextView(Context context) {
        // Views built in code get the normal typeface directly and skip the paint flags applied by
        // the XML constructors.
        super(context);
        setTypeface(FlipboardManager.requireInstance().getNormalTypeface());
    }

    public FLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTextStyle(attrs);
        if (!isInEditMode()) {
            BottomSheetUtil.applyPaintFlags(context, getPaint());
        }
    }

    public FLTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTextStyle(attrs);
        if (!isInEditMode()) {
            BottomSheetUtil.applyPaintFlags(context, getPaint());
        }
    }
}
