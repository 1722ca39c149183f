/*
 * Dialog fragments built on this class hold one DialogCallback, which any of the three setters
 * stores. After the framework has handled a cancel or dismiss, the fragment passes itself to that
 * callback. With no callback set, those events do nothing extra. The activity-based show wraps the
 * FragmentManager show with checks on the activity's state.
 */
package flipboard.gui.dialog;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/** Base of the app's dialog fragments: forwards cancel and dismiss to a {@link DialogCallback} and shows itself in an activity. */
public class DialogFragmentBase extends DialogFragment {
    protected DialogCallback callback;

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    public void setDialogCallback(DialogCallback callback) {
        setCallback(callback);
    }

    public void setListener(DialogCallback callback) {
        setCallback(callback);
    }

    /**
     * Skips showing, with no error, when the activity is finishing or its fragment state is
     * already saved, since committing a fragment after state saving throws.
     */
    public void show(FragmentActivity activity, String tag) {
        if (activity.isFinishing()) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (!fragmentManager.isStateSaved()) {
            show(fragmentManager, tag);
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (callback != null) {
            callback.onCancel(this);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callback != null) {
            callback.onDismiss(this);
        }
    }
}
