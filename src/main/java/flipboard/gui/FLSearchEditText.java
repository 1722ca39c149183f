/*
 * An EditText whose right compound drawable is a clear icon, shown only when the showClearIcon
 * attribute is set and the text is non-empty. A text watcher calls updateClearIcon on every change
 * to show or hide the icon. The view installs itself as its own touch listener. A touch inside the
 * icon's area shows the pressed icon on ACTION_DOWN and empties the text on any other action, and
 * the event is then passed on to a listener given through setOnTouchListener. A back-key release
 * seen before the IME notifies a KeyboardCloseListener, and the font comes from layout attributes.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

import androidx.core.content.res.ResourcesCompat;

import app.android.util.BottomSheetUtil;

import flipboard.service.FlipboardManager;

import app.res3.ColorIds;
import app.res3.StringRes;
import app.res3.StyleableIds;

public class FLSearchEditText extends AppCompatEditText implements TextIntf, View.OnTouchListener {
    /**
     * Converted from 11dp to pixels once at construction. It is used as the compound drawable
     * padding and also widens the vertical hit band tested in onTouch.
     */
    private final int iconPadding = BottomSheetUtil.dpToPx(11.0F, getContext());
    /**
     * Holds the listener passed to setOnTouchListener. The view is the real registered listener
     * and forwards to this one after its own handling.
     */
    private View.OnTouchListener touchListener;
    private Drawable clearIcon;
    private Drawable clearIconPressed;
    private boolean useAltIcons;
    /**
     * Read from SearchAttrs with a default of false. While false, updateClearIcon returns at once,
     * so the icon is never added.
     */
    private boolean showClearIcon;
    private KeyboardCloseListener keyBoardCloseListener;

    public FLSearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    /**
     * Loads both icons only on the first call, because useAltIcons is fixed by then. Both icons
     * are sized to a square of the normal icon's intrinsic height, so swapping them on touch does
     * not shift the text. The left, top and bottom drawables are kept as they are.
     */
    private void updateDrawables(boolean pressed) {
        if (clearIcon == null) {
            clearIcon = ResourcesCompat.getDrawable(getResources(), useAltIcons ? ColorIds.searchClearAlt : ColorIds.searchClear, null);
            int dim = clearIcon.getIntrinsicHeight();
            clearIcon.setBounds(0, 0, dim, dim);
            clearIconPressed = ResourcesCompat.getDrawable(getResources(), useAltIcons ? ColorIds.searchClearPressedAlt : ColorIds.searchClearPressed, null);
            clearIconPressed.setBounds(0, 0, dim, dim);
        }
        setCompoundDrawablePadding(iconPadding);
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], pressed ? clearIconPressed : clearIcon, drawables[3]);
    }

    /**
     * parseAttributes must run before the first updateClearIcon, because it sets showClearIcon and
     * useAltIcons, which that call reads.
     */
    private void initialize(Context context, AttributeSet attrs) {
        BottomSheetUtil.applyPaintFlags(context, getPaint());
        if (attrs != null) {
            parseAttributes(context, attrs);
        }
        addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Every edit re-checks emptiness, so the icon appears with the first character and
            // disappears when the text is emptied. This includes the setText("") call in onTouch.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateClearIcon();
            }
        });
        // This calls super directly, because the overridden setOnTouchListener only stores the
        // listener and would not register this view.
        super.setOnTouchListener(this);
        updateClearIcon();
        // The search label is applied only when no IME action id is set (0), so an action id given
        // in XML is kept.
        if (getImeActionId() == 0) {
            setImeActionLabel(this.getResources().getString(StringRes.searchLabel), EditorInfo.IME_ACTION_SEARCH);
        }
    }

    /**
     * When FontAttrs has no font name, a raw textStyle value carrying the bold flag ("0x1" bold,
     * "0x3" bold|italic) selects "bold". Anything else, or a missing value, selects "normal".
     */
    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.FontAttrs);
        String fontName = typedArray.getString(StyleableIds.fontName);
        if (fontName == null) {
            if (attrs != null) {
                String bold = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                if (bold != null && (bold.equals("0x1") || bold.equals("0x3"))) {
                    fontName = "bold";
                } else {
                    fontName = "normal";
                }
            } else {
                fontName = "normal";
            }
        }
        // Edit mode (layout preview) skips the typeface lookup through FlipboardManager.
        if (!isInEditMode()) {
            setTypeface(FlipboardManager.requireInstance().getTypefaceByName(fontName));
        }
        typedArray.recycle();

        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.SearchAttrs);
        useAltIcons = a.getBoolean(StyleableIds.useAltIcons, false);
        showClearIcon = a.getBoolean(StyleableIds.showClearIcon, false);
        a.recycle();
    }

    private void hideClearIcon() {
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], null, drawables[3]);
    }

    /**
     * An empty text removes only the right drawable. Otherwise the unpressed icon is placed, which
     * also clears a pressed state left by ACTION_DOWN.
     */
    void updateClearIcon() {
        if (!showClearIcon) {
            return;
        }
        if (getText().toString().equals("")) {
            hideClearIcon();
        } else {
            updateDrawables(false);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The listener is notified on the release of the back key, and the event still goes to
        // super, so the IME closes as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (keyBoardCloseListener != null) {
                keyBoardCloseListener.onKeyboardClosed();
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        Drawable[] drawables = getCompoundDrawables();
        Drawable rightDrawable = drawables[2];
        // The hit area is the strip just left of the right padding, as wide as the icon, with a
        // vertical band centred on the view. For example, a height of 100, icon height 40 and
        // padding 30 give a band of y from 15 to 85.
        if (rightDrawable != null && event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()
                && event.getY() > (getHeight() - clearIcon.getIntrinsicHeight() - iconPadding)/2
                && event.getY() < (getHeight() + clearIcon.getIntrinsicHeight() + iconPadding)/2) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                updateDrawables(true);
            } else {
                // Emptying the text fires the text watcher, which hides the icon again.
                this.setText("");
            }
        }
        // Returns false when no external listener is set, so the EditText still receives the touch
        // for cursor placement and focus.
        return touchListener != null && touchListener.onTouch(v, event);
    }

    public void setKeyBoardCloseListener(KeyboardCloseListener listener) {
        keyBoardCloseListener = listener;
    }

    @Override
    public void setOnTouchListener(final View.OnTouchListener l) {
        // Only stores the listener. This view stays the registered listener, so the clear-icon
        // handling keeps running before l.
        touchListener = l;
    }

    public interface KeyboardCloseListener {

        void onKeyboardClosed();
    }
}
