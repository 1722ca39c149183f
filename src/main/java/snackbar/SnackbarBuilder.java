/*
 * Collects a snackbar's settings through chained setters and builds a Material Snackbar from them
 * in show. Resource ids left at 0 and typefaces left null keep the Material defaults. The action
 * is attached only when both a listener and an action text are set. Registered callbacks hear each
 * phase in order: onShow and onShowing around Snackbar.show, onShown once the bar is on screen,
 * onDismiss before the action runs, and onDismissing then onDismissed when it goes away.
 */
package snackbar;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

import snackbarlistener.SnackbarActionListener;
import snackbarlistener.SnackbarCallback;

/** Describes a Material snackbar shown at the bottom of an activity: text, colors, typefaces, action and callbacks. */
public class SnackbarBuilder {
    /**
     * Each value carries the Snackbar duration constant passed to Snackbar.make.
     */
    public enum Duration {
        LENGTH_SHORT(Snackbar.LENGTH_SHORT),
        LENGTH_LONG(Snackbar.LENGTH_LONG),
        LENGTH_INDEFINITE(Snackbar.LENGTH_INDEFINITE);

        final int value;

        Duration(int value) {
            this.value = value;
        }
    }

    private final Activity activity;
    private Duration duration = Duration.LENGTH_SHORT;
    /**
     * The resource fields use 0 for "not set", and show checks each of them against 0.
     */
    private int backgroundColorRes;
    private int textRes;
    private int textColorRes;
    private Typeface typeface;
    private int actionTextRes;
    private int actionTextColorRes;
    private Typeface actionTypeface;
    private SnackbarActionListener action;
    /**
     * Kept in the order of addCallback, and every phase calls them in that order.
     */
    private final List<SnackbarCallback> callbacks = new ArrayList<>();
    private View anchorView;
    private boolean swipeEnabled = true;

    private SnackbarBuilder(Activity activity) {
        this.activity = activity;
    }

    public static SnackbarBuilder make(Activity activity) {
        return new SnackbarBuilder(activity);
    }

    public SnackbarBuilder setDuration(Duration duration) {
        this.duration = duration;
        return this;
    }

    public SnackbarBuilder setBackgroundColor(int colorRes) {
        this.backgroundColorRes = colorRes;
        return this;
    }

    public SnackbarBuilder setText(int stringRes) {
        this.textRes = stringRes;
        return this;
    }

    public SnackbarBuilder setTextColor(int colorRes) {
        this.textColorRes = colorRes;
        return this;
    }

    public SnackbarBuilder setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public SnackbarBuilder setActionText(int stringRes) {
        this.actionTextRes = stringRes;
        return this;
    }

    public SnackbarBuilder setActionTextColor(int colorRes) {
        this.actionTextColorRes = colorRes;
        return this;
    }

    public SnackbarBuilder setActionTypeface(Typeface typeface) {
        this.actionTypeface = typeface;
        return this;
    }

    public SnackbarBuilder setAction(SnackbarActionListener action) {
        this.action = action;
        return this;
    }

    public SnackbarBuilder addCallback(SnackbarCallback callback) {
        callbacks.add(callback);
        return this;
    }

    public SnackbarBuilder setAnchorView(View anchorView) {
        this.anchorView = anchorView;
        return this;
    }

    public SnackbarBuilder setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
        return this;
    }

    void show() {
        // A null or finishing activity gets no snackbar and no callbacks.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The snackbar is made on the activity's content view and attaches to a parent found from
        // there.
        View root = activity.findViewById(android.R.id.content);
        // Without a text resource, the snackbar shows an empty message.
        final Snackbar snackbar = Snackbar.make(root, textRes != 0 ? activity.getText(textRes) : "", duration.value);
        if (backgroundColorRes != 0) {
            snackbar.setBackgroundTint(ContextCompat.getColor(activity, backgroundColorRes));
        }
        if (textColorRes != 0) {
            snackbar.setTextColor(ContextCompat.getColor(activity, textColorRes));
        }
        if (typeface != null) {
            // Snackbar has no typeface setter, so the text view is found by Material's own id. If
            // that view is missing, the typeface is skipped.
            TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
            if (text != null) {
                text.setTypeface(typeface);
            }
        }
        if (action != null && actionTextRes != 0) {
            // The callbacks get onDismiss first, then the listener runs. Snackbar also dismisses
            // itself after an action tap, which leads to onDismissing and onDismissed as well.
            snackbar.setAction(actionTextRes, v -> {
                for (SnackbarCallback callback : callbacks) {
                    callback.onDismiss(this);
                }
                action.onAction(this);
            });
            if (actionTextColorRes != 0) {
                snackbar.setActionTextColor(ContextCompat.getColor(activity, actionTextColorRes));
            }
            if (actionTypeface != null) {
                TextView actionView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action);
                if (actionView != null) {
                    actionView.setTypeface(actionTypeface);
                }
            }
        }
        if (anchorView != null) {
            snackbar.setAnchorView(anchorView);
        }
        // A behavior that refuses swipe dismissal keeps the bar from being swiped away.
        if (!swipeEnabled) {
            snackbar.setBehavior(new BaseTransientBottomBar.Behavior() {
                @Override
                public boolean canSwipeDismissView(View child) {
                    return false;
                }
            });
        }
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onShown(Snackbar bar) {
                for (SnackbarCallback callback : callbacks) {
                    callback.onShown(SnackbarBuilder.this);
                }
            }

            @Override
            public void onDismissed(Snackbar bar, int event) {
                for (SnackbarCallback callback : callbacks) {
                    callback.onDismissing(SnackbarBuilder.this);
                    callback.onDismissed(SnackbarBuilder.this);
                }
            }
        });
        // onShow runs before Snackbar.show queues the bar and onShowing right after. onShown comes
        // later, when the bar is on screen.
        for (SnackbarCallback callback : callbacks) {
            callback.onShow(this);
        }
        snackbar.show();
        for (SnackbarCallback callback : callbacks) {
            callback.onShowing(this);
        }
    }
}
