package flipboard.service;

import android.app.Activity;
import android.app.AlertDialog;

/** Shows a simple alert with an OK button, optionally closing the activity once it is dismissed. */
public final class AlertUtil {
    private AlertUtil() {
    }

    public static void showAlert(final Activity activity, CharSequence message, CharSequence title, final boolean finishOnDismiss) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        if (finishOnDismiss) {
            builder.setOnDismissListener(dialog -> activity.finish());
        }
        builder.show();
    }
}
