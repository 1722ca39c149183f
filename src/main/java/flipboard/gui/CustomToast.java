/*
 * Toast with an inflated custom view that holds an optional icon and a message. The static post
 * methods do nothing for a null activity; otherwise they hop to the main thread through
 * FlipboardManager and call the activity's toaster. The instance methods set the icon and text and
 * then show the toast. A message uses the message icon, an alert or error uses the alert icon, and
 * a status shows no icon.
 */
package flipboard.gui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.android.util.BottomSheetUtil;

import flipboard.activities.FlipboardActivity;
import flipboard.service.FlipboardManager;

import res.DrawableRes;
import app.res3.IdRes;
import res.LayoutRes;

public class CustomToast extends Toast {
    private final ViewGroup container;
    private final ImageView iconView;
    private final TextView messageView;

    public CustomToast(Context context) {
        this(context, null);
    }

    public CustomToast(Context context, String message) {
        this(context, 0, message);
    }

    /**
     * The layout is inflated into a FrameLayout that becomes the toast's view, so hide and show
     * can toggle that container. An icon resource of 0 starts with the icon hidden.
     */
    private CustomToast(Context context, int iconResource, String message) {
        super(context);
        container = new FrameLayout(context);
        View.inflate(context, LayoutRes.custom_toast, container);
        setView(container);
        iconView = (ImageView) container.findViewById(IdRes.toast_icon);
        messageView = (TextView) container.findViewById(IdRes.toast_text);
        setIconResource(iconResource);
        setText(message);
        setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    }

    /**
     * An icon resource of 0 means no icon; GONE removes it from layout so the text is not offset.
     */
    private void setIconResource(int iconResource) {
        if (iconView != null) {
            if (iconResource != 0) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(iconResource);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Goes through runOnMain so it can be called from any thread; the toaster is used only inside
     * the posted runnable.
     */
    public static void postMessage(final FlipboardActivity activity, final String message) {
        if (activity != null) {
            FlipboardManager.requireInstance().runOnMain(new Runnable() {
                public void run() {
                    activity.getToaster().showMessage(message);
                }
            });
        }
    }

    /** Show a message toast on the activity's toaster. */
    public static void show(FlipboardActivity activity, String message) {
        postMessage(activity, message);
    }

    public static void postStatus(final FlipboardActivity activity, final String message) {
        if (activity != null) {
            FlipboardManager.requireInstance().runOnMain(new Runnable() {
                public void run() {
                    // Icon 0 shows the status text without an icon.
                    activity.getToaster().showWithIcon(0, message);
                }
            });
        }
    }

    public static void postAlert(final FlipboardActivity activity, final String message) {
        if (activity != null) {
            FlipboardManager.requireInstance().runOnMain(new Runnable() {
                public void run() {
                    activity.getToaster().showAlert(message);
                }
            });
        }
    }

    /**
     * Hides the container and clears the icon and text; show makes the container visible again.
     */
    public void hide() {
        container.setVisibility(View.GONE);
        setIconResource(0);
        setText(null);
    }

    public void showWithIcon(int iconResource, String message) {
        setIconResource(iconResource);
        setText(message);
        show();
    }

    public void showMessage(String message) {
        showWithIcon(DrawableRes.toast_icon_message, message);
    }

    public void showAlert(String message) {
        showWithIcon(DrawableRes.toast_icon_alert, message);
    }

    public void showError(String message) {
        showAlert(message);
    }

    public void showSuccess(String message) {
        showMessage(message);
    }

    /**
     * Both setText overrides write to the inflated message view, since the custom view replaces
     * the toast's default text view. A missing view is skipped.
     */
    @Override
    public void setText(int resId) {
        if (messageView != null) {
            BottomSheetUtil.setTextResource(messageView, resId);
        }
    }

    @Override
    public void show() {
        // The container is made visible again here so a toast that was hidden earlier can
        // reappear.
        super.show();
        container.setVisibility(View.VISIBLE);
    }

    @Override
    public void setText(CharSequence s) {
        if (messageView != null) {
            BottomSheetUtil.setText(messageView, s);
        }
    }
}
