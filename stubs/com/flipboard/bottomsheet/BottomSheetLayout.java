// Stand-in for Flipboard's BottomSheetLayout: a FrameLayout holding the content view that slides a sheet view up over a dim (plain Views + ViewPropertyAnimator); tapping the dim dismisses it.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike Flipboard's library, this stub has no touch handling, so the sheet can't be dragged. It
 * moves only through the calls below or a tap on the dim.
 */
public class BottomSheetLayout extends FrameLayout {

    public enum State { HIDDEN, PREPARING, PEEKED, EXPANDED }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private static final long ANIMATION_DURATION = 300;

    private final List<OnSheetStateChangeListener> stateListeners = new CopyOnWriteArrayList<>();
    private final List<OnSheetDismissedListener> dismissedListeners = new CopyOnWriteArrayList<>();

    private final View dimView;
    private View sheetView;
    private ViewTransformer viewTransformer;
    private ViewTransformer defaultViewTransformer;
    private OnSheetDismissedListener onceDismissedListener;
    private State state = State.HIDDEN;
    private float peekSheetTranslation = -1f;
    private boolean shouldDimContentView = true;
    private View.OnLayoutChangeListener pendingLayoutListener;

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dimView = new View(context);
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0f);
        dimView.setClickable(true);
        dimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
    }

    // ---- showing ----

    public void showWithSheetView(View sheetView) {
        showWithSheetView(sheetView, null, null);
    }

    public void showWithSheetView(View sheetView, ViewTransformer viewTransformer) {
        showWithSheetView(sheetView, viewTransformer, null);
    }

    public void showWithSheetView(final View sheet, final ViewTransformer transformer, final OnSheetDismissedListener dismissedListener) {
        if (state != State.HIDDEN) {
            dismissSheet(new Runnable() {
                @Override
                public void run() {
                    showWithSheetView(sheet, transformer, dismissedListener);
                }
            });
            return;
        }
        if (sheet.getParent() instanceof ViewGroup) {
            ((ViewGroup) sheet.getParent()).removeView(sheet);
        }
        this.sheetView = sheet;
        this.viewTransformer = transformer != null ? transformer : defaultViewTransformer;
        this.onceDismissedListener = dismissedListener;

        LayoutParams params;
        ViewGroup.LayoutParams given = sheet.getLayoutParams();
        if (given instanceof LayoutParams) {
            params = (LayoutParams) given;
        } else if (given != null) {
            params = new LayoutParams(given.width, given.height);
        } else {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        dimView.setAlpha(0f);
        super.addView(dimView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        sheet.setVisibility(View.INVISIBLE);
        super.addView(sheet, -1, params);
        setState(State.PREPARING);

        pendingLayoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                v.removeOnLayoutChangeListener(this);
                if (pendingLayoutListener != this || sheetView != v) return;
                pendingLayoutListener = null;
                v.setTranslationY(v.getHeight());
                v.setVisibility(View.VISIBLE);
                if (hasPeek()) peekSheet(); else expandSheet();
            }
        };
        sheet.addOnLayoutChangeListener(pendingLayoutListener);
        sheet.requestLayout();
    }

    /** Content added while a sheet shows still goes under the dim and the sheet. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child != dimView && child != sheetView && sheetView != null && index < 0) {
            index = 0;
        }
        super.addView(child, index, params);
    }

    // ---- moving ----

    public void peekSheet() {
        if (sheetView == null || pendingLayoutListener != null) return;
        float peek = Math.min(getPeekSheetTranslation(), getMaxSheetTranslation());
        animateTo(peek, peek >= getMaxSheetTranslation() ? State.EXPANDED : State.PEEKED, null);
    }

    public void expandSheet() {
        if (sheetView == null || pendingLayoutListener != null) return;
        animateTo(getMaxSheetTranslation(), State.EXPANDED, null);
    }

    public void dismissSheet() {
        dismissSheet(null);
    }

    private void dismissSheet(final Runnable runAfter) {
        if (state == State.HIDDEN || sheetView == null) {
            if (runAfter != null) runAfter.run();
            return;
        }
        if (pendingLayoutListener != null) {
            sheetView.removeOnLayoutChangeListener(pendingLayoutListener);
            pendingLayoutListener = null;
            finishDismiss(runAfter);
            return;
        }
        animateTo(0f, null, new Runnable() {
            @Override
            public void run() {
                finishDismiss(runAfter);
            }
        });
    }

    private void finishDismiss(Runnable runAfter) {
        View sheet = sheetView;
        OnSheetDismissedListener once = onceDismissedListener;
        sheetView = null;
        onceDismissedListener = null;
        if (sheet != null) {
            sheet.animate().setUpdateListener(null);
            removeView(sheet);
        }
        removeView(dimView);
        viewTransformer = null;
        setState(State.HIDDEN);
        if (once != null) once.onDismissed(this);
        for (OnSheetDismissedListener l : dismissedListeners) l.onDismissed(this);
        if (runAfter != null) runAfter.run();
    }

    private void animateTo(final float translation, final State endState, final Runnable endAction) {
        final View sheet = sheetView;
        sheet.animate().cancel();
        sheet.animate()
                .translationY(sheet.getHeight() - translation)
                .setDuration(ANIMATION_DURATION)
                .setUpdateListener(animation -> onSheetMoved())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (sheet != sheetView) return;
                        onSheetMoved();
                        if (endState != null) setState(endState);
                        if (endAction != null) endAction.run();
                    }
                })
                .start();
    }

    private void onSheetMoved() {
        if (sheetView == null) return;
        float translation = getSheetTranslation();
        float max = getMaxSheetTranslation();
        float peek = hasPeek() ? Math.min(getPeekSheetTranslation(), max) : max;
        View content = getContentView();
        if (content == null) content = sheetView; // a layout without content view: transformers get the sheet
        float alpha;
        if (viewTransformer != null) {
            viewTransformer.transformView(translation, max, peek, this, content);
            alpha = viewTransformer.getDimAlpha(translation, max, peek, this, content);
        } else {
            alpha = peek <= 0 ? 0f : Math.min(1f, translation / peek) * BaseViewTransformer.MAX_DIM_ALPHA;
        }
        dimView.setAlpha(shouldDimContentView ? Math.max(0f, Math.min(1f, alpha)) : 0f);
    }

    // ---- state ----

    private void setState(State newState) {
        if (state == newState) return;
        state = newState;
        for (OnSheetStateChangeListener l : stateListeners) l.onSheetStateChanged(newState);
    }

    public State getState() {
        return state;
    }

    public boolean isSheetShowing() {
        return state != State.HIDDEN;
    }

    public View getSheetView() {
        return sheetView;
    }

    /** The first child that is neither the sheet nor the dim. */
    public View getContentView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != dimView && child != sheetView) return child;
        }
        return null;
    }

    /** How much of the sheet is currently visible, in pixels. */
    public float getSheetTranslation() {
        return sheetView == null ? 0f : sheetView.getHeight() - sheetView.getTranslationY();
    }

    public float getMaxSheetTranslation() {
        if (sheetView == null) return 0f;
        int h = getHeight();
        return h > 0 ? Math.min(sheetView.getHeight(), h) : sheetView.getHeight();
    }

    private boolean hasPeek() {
        return getPeekSheetTranslation() > 0;
    }

    public float getPeekSheetTranslation() {
        return peekSheetTranslation < 0 ? getHeight() / 2f : peekSheetTranslation;
    }

    /** Visible height of a peeked sheet; 0 or less shows sheets fully expanded. */
    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
    }

    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
    }

    public boolean getShouldDimContentView() {
        return shouldDimContentView;
    }

    public void setDefaultViewTransformer(ViewTransformer defaultViewTransformer) {
        this.defaultViewTransformer = defaultViewTransformer;
    }

    // ---- listeners ----

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        if (listener != null) stateListeners.add(listener);
    }

    public void removeOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateListeners.remove(listener);
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        if (listener != null) dismissedListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.remove(listener);
    }
}
