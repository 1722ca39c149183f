/*
 * Builds a Material alert dialog from fields set before show. Title, message, positive and
 * negative are each held either as text or as a string resource id; the setters keep only one of
 * each pair, and resolve turns the pair into text when the dialog is built. onSaveInstanceState
 * stores the resolved text, and onCreate restores it with the ids zeroed, so a recreated fragment
 * rebuilds the same dialog. Button, item and show events go to the inherited callback, and each is
 * skipped while the callback is null.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/** An alert dialog fragment with a title, a message or a list of items, up to three buttons and a {@link DialogCallback}. */
public class AlertDialogFragment extends DialogFragmentBase {
    /**
     * Bundle keys for the saved state; renaming one means state saved under the old name is no
     * longer read back.
     */
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_POSITIVE = "positive";
    private static final String KEY_NEGATIVE = "negative";
    private static final String KEY_NEUTRAL = "neutral";
    private static final String KEY_ITEMS = "items";
    private static final String KEY_CHECKED_ITEM = "checked_item";
    private static final String KEY_SINGLE_CHOICE = "single_choice";

    private CharSequence title;
    private CharSequence message;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private CharSequence neutralText;
    /**
     * 0 means no resource. A nonzero id is used only when the matching text field is null.
     */
    private int titleRes;
    private int messageRes;
    private int positiveRes;
    private int negativeRes;
    private CharSequence[] items;
    /**
     * -1 means no item is checked. In single-choice mode it follows the user's choice, so the
     * selection survives recreation.
     */
    private int checkedItem = -1;
    private boolean singleChoice;

    public void setTitle(CharSequence title) {
        this.title = title;
        // Clearing the id means text and id are never both set, so the last setter wins.
        this.titleRes = 0;
    }

    public void setTitle(int titleRes) {
        setTitleRes(titleRes);
    }

    public int getTitleRes() {
        return titleRes;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
        this.title = null;
    }

    public void setTitleId(int titleRes) {
        setTitleRes(titleRes);
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        this.messageRes = 0;
    }

    public void setMessage(int messageRes) {
        setMessageRes(messageRes);
    }

    public int getMessageRes() {
        return messageRes;
    }

    public void setMessageRes(int messageRes) {
        this.messageRes = messageRes;
        this.message = null;
    }

    public void setMessageId(int messageRes) {
        setMessageRes(messageRes);
    }

    public void setPositiveButton(CharSequence text) {
        this.positiveText = text;
        this.positiveRes = 0;
    }

    public void setPositiveButton(int textRes) {
        setPositiveRes(textRes);
    }

    public int getPositiveRes() {
        return positiveRes;
    }

    public void setPositiveRes(int textRes) {
        this.positiveRes = textRes;
        this.positiveText = null;
    }

    public void setPositiveButtonRes(int textRes) {
        setPositiveRes(textRes);
    }

    public void setPositiveButtonId(int textRes) {
        setPositiveRes(textRes);
    }

    public void setPositiveText(int textRes) {
        setPositiveRes(textRes);
    }

    public void setNegativeButton(CharSequence text) {
        this.negativeText = text;
        this.negativeRes = 0;
    }

    public void setNegativeButton(int textRes) {
        setNegativeRes(textRes);
    }

    public int getNegativeRes() {
        return negativeRes;
    }

    public void setNegativeRes(int textRes) {
        this.negativeRes = textRes;
        this.negativeText = null;
    }

    public void setNegativeButtonRes(int textRes) {
        setNegativeRes(textRes);
    }

    public void setNegativeButtonId(int textRes) {
        setNegativeRes(textRes);
    }

    public void setNegativeText(int textRes) {
        setNegativeRes(textRes);
    }

    /**
     * The neutral button has only a text form, so there is no resource id to clear or resolve.
     */
    public void setNeutralButton(CharSequence text) {
        this.neutralText = text;
    }

    public void setItems(CharSequence[] items) {
        this.items = items;
        // Plain items reset the single-choice state, so an earlier single-choice call does not
        // leave radio buttons behind.
        this.singleChoice = false;
        this.checkedItem = -1;
    }

    /**
     * This two-argument form is single-choice: passing a checked index always turns radio buttons
     * on.
     */
    public void setItems(CharSequence[] items, int checkedItem) {
        setSingleChoiceItems(items, checkedItem);
    }

    public void setSingleChoiceItems(CharSequence[] items, int checkedItem) {
        this.items = items;
        this.singleChoice = true;
        this.checkedItem = checkedItem;
    }

    /**
     * All four show methods are aliases of the inherited show.
     */
    public void showForActivity(FragmentActivity activity, String tag) {
        show(activity, tag);
    }

    public void showInActivity(FragmentActivity activity, String tag) {
        show(activity, tag);
    }

    public void showFromActivity(FragmentActivity activity, String tag) {
        show(activity, tag);
    }

    public void showDialog(FragmentActivity activity, String tag) {
        show(activity, tag);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            title = savedInstanceState.getCharSequence(KEY_TITLE);
            message = savedInstanceState.getCharSequence(KEY_MESSAGE);
            positiveText = savedInstanceState.getCharSequence(KEY_POSITIVE);
            negativeText = savedInstanceState.getCharSequence(KEY_NEGATIVE);
            neutralText = savedInstanceState.getCharSequence(KEY_NEUTRAL);
            items = savedInstanceState.getCharSequenceArray(KEY_ITEMS);
            checkedItem = savedInstanceState.getInt(KEY_CHECKED_ITEM, -1);
            singleChoice = savedInstanceState.getBoolean(KEY_SINGLE_CHOICE);
            // Ids are zeroed because the saved text already holds their resolved strings. For
            // example, a title saved from titleRes is restored as text, and resolve returns that
            // text.
            titleRes = 0;
            messageRes = 0;
            positiveRes = 0;
            negativeRes = 0;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Resource-based values are saved as resolved text, read while the fragment still has a
        // context.
        outState.putCharSequence(KEY_TITLE, resolve(title, titleRes));
        outState.putCharSequence(KEY_MESSAGE, resolve(message, messageRes));
        outState.putCharSequence(KEY_POSITIVE, resolve(positiveText, positiveRes));
        outState.putCharSequence(KEY_NEGATIVE, resolve(negativeText, negativeRes));
        outState.putCharSequence(KEY_NEUTRAL, neutralText);
        outState.putCharSequenceArray(KEY_ITEMS, items);
        outState.putInt(KEY_CHECKED_ITEM, checkedItem);
        outState.putBoolean(KEY_SINGLE_CHOICE, singleChoice);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        CharSequence resolvedTitle = resolve(title, titleRes);
        if (resolvedTitle != null) {
            builder.setTitle(resolvedTitle);
        }
        CharSequence resolvedMessage = resolve(message, messageRes);
        // A list replaces the message: when items are set, the message is left out even if one was
        // given.
        if (resolvedMessage != null && items == null) {
            builder.setMessage(resolvedMessage);
        }
        if (items != null) {
            if (singleChoice) {
                // Single-choice taps go through onItemChosen, which records the index and may
                // close the dialog. Plain item taps only notify the callback, and the builder's
                // plain list dismisses the dialog itself.
                builder.setSingleChoiceItems(items, checkedItem, (dialog, which) -> onItemChosen(which));
            } else {
                builder.setItems(items, (dialog, which) -> {
                    if (callback != null) {
                        callback.onItemClick(this, which);
                    }
                });
            }
        }
        CharSequence positive = resolve(positiveText, positiveRes);
        // Each button is added only when its text resolves. For example, negativeRes 0 with no
        // negative text gives no negative button.
        if (positive != null) {
            builder.setPositiveButton(positive, (dialog, which) -> {
                if (callback != null) {
                    callback.onPositive(this);
                }
            });
        }
        CharSequence negative = resolve(negativeText, negativeRes);
        if (negative != null) {
            builder.setNegativeButton(negative, (dialog, which) -> {
                if (callback != null) {
                    callback.onNegative(this);
                }
            });
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, (dialog, which) -> {
                if (callback != null) {
                    callback.onNeutral(this);
                }
            });
        }
        AlertDialog dialog = builder.create();
        // onShow is reported from the dialog's show listener, which runs each time the dialog
        // window is shown.
        dialog.setOnShowListener(shown -> {
            if (callback != null) {
                callback.onShow(this);
            }
        });
        return dialog;
    }

    private void onItemChosen(int which) {
        // Stored so that onSaveInstanceState keeps the latest choice.
        checkedItem = which;
        if (callback != null) {
            callback.onItemClick(this, which);
        }
        // With no positive button there is nothing to confirm, so picking an item closes the
        // dialog. The isAdded check skips dismiss when the fragment is no longer attached.
        if (resolve(positiveText, positiveRes) == null && isAdded()) {
            dismiss();
        }
    }

    @Nullable
    private CharSequence resolve(@Nullable CharSequence text, int textRes) {
        if (text != null) {
            return text;
        }
        // Text wins over the id. Resolving an id needs a context, so a detached fragment resolves
        // an id-only field to null.
        return textRes != 0 && getContext() != null ? getContext().getText(textRes) : null;
    }
}
