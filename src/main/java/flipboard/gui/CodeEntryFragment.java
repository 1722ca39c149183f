/*
 * Shows a code entry screen that lets the user continue only after entering a valid PIN. The code
 * can be submitted with the button or the Enter key. A valid code is stored under "last_used", an
 * alert toast is shown, and the host activity is replaced by nextActivityClass. If the fragment is
 * destroyed before a valid code was accepted, a quit broadcast is sent.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import app.android.util.BottomSheetUtil;

import app.res3.IdRes;
import res.LayoutRes;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.LifecycleFragment;
import flipboard.service.FlipboardManager;

public class CodeEntryFragment extends LifecycleFragment {
    /**
     * Optionally override this to be taken to a different next activity after entering the correct code.
     */
    public static Class<? extends Activity> nextActivityClass = LaunchActivity.class;

    private FLEditText codeField;
    /**
     * Set only by a successful submit, and read by onDestroy to decide whether to quit.
     */
    private boolean completed;

    public static Fragment newInstance() {
        return new CodeEntryFragment();
    }

    /**
     * A wrong code, or a missing host activity, shows the "not valid" message; postMessage ignores
     * a null activity, so nothing appears then.
     */
    public void submitCode() {
        String code = String.valueOf(codeField.getText());
        FlipboardActivity activity = getHostActivityOrNull();

        if (activity != null && FlipboardManager.requireInstance().isPinValid(code)) {
            FlipboardManager.requireInstance().getPrefs().edit().putString("last_used", code).apply();
            CustomToast.postAlert(activity, "Nicely done");
            // This must be set before finishing, because finishing leads to onDestroy, which would
            // otherwise send the quit broadcast.
            completed = true;
            activity.finish();
            // FLAG_ACTIVITY_NEW_TASK is added because the activity that starts it is already
            // finishing.
            activity.startActivity(new Intent(activity, nextActivityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            BottomSheetUtil.hideSoftKeyboard(activity);
        } else {
            CustomToast.postMessage(activity, "That's not valid");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Opens the soft keyboard right away and resizes the window so the field and button stay
        // above it.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.code_entry_fragment, container, false);

        codeField = (FLEditText) view.findViewById(IdRes.code_entry_field);

        view.findViewById(IdRes.code_entry_submit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitCode();
            }
        });

        codeField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event submits, so one Enter press triggers a single check.
                // Returning true consumes it so the field does not also handle the Enter key.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    submitCode();
                    return true;
                }
                return false;
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving without a valid code quits the app.
        if (!completed) {
            FlipboardManager.requireInstance().sendQuitBroadcast();
        }
    }
}
