/*
 * Asks the user to confirm logging out with a dialog shown on creation. The result starts as
 * RESULT_CANCELED. Confirming sets RESULT_OK, dismisses the dialog and leaves logout and closing
 * to logoutAndFinish. Declining runs the default negative handling and finishes with the canceled
 * result.
 */
package flipboard.activities;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.DialogCallback;
import res.R;
import app.android.util.MessageFormatter;

import flipboard.service.FlipboardManager;

public class LogOutActivity extends FlipboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        AlertDialogFragment dialog = new AlertDialogFragment();
        // The title string is formatted with the fixed app name as its argument.
        dialog.setTitle(MessageFormatter.format(getString(R.string.log_out_title), "Flipboard"));
        dialog.setMessage(R.string.log_out_message);
        dialog.setPositiveButton(R.string.log_out_from_dialog);
        dialog.setNegativeButton(R.string.stay_in);
        dialog.setCallback(new DialogCallback() {
            @Override
            public void onPositive(DialogFragment dialog) {
                LogOutActivity.this.setResult(RESULT_OK);
                dialog.dismiss();
                FlipboardManager.requireInstance().logoutAndFinish(LogOutActivity.this);
            }

            @Override
            public void onNegative(DialogFragment dialog) {
                super.onNegative(dialog);
                LogOutActivity.this.finish();
            }
        });
        dialog.show(getSupportFragmentManager(), "sign_out");
    }

    @Override
    public String getUsageTag() {
        return "logout";
    }

}
