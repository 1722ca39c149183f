/*
 * Dialog events reach their default handlers through chains of overridable methods. A positive
 * press runs onPositive, onConfirm, onPositiveClick, onPositiveClicked, onDialogAction and finally
 * confirm. A negative press runs onNegative through onNegativeClicked. An item click runs
 * onItemClick through onSelectItem with the same index, and dismiss runs onDismiss then
 * onDismissed. Overriding any link without calling super cuts off the links after it. Neutral,
 * show and cancel do nothing by default.
 */
package flipboard.gui.dialog;

import androidx.fragment.app.DialogFragment;

/** Receives the button, item, show, cancel and dismiss events of a {@link DialogFragmentBase}. */
public abstract class DialogCallback {

    public void onPositive(DialogFragment dialog) {
        onConfirm(dialog);
    }

    public void onConfirm(DialogFragment dialog) {
        onPositiveClick(dialog);
    }

    public void onPositiveClick(DialogFragment dialog) {
        onPositiveClicked(dialog);
    }

    public void onPositiveClicked(DialogFragment dialog) {
        onDialogAction(dialog);
    }

    public void onDialogAction(DialogFragment dialog) {
        confirm(dialog);
    }

    public void confirm(DialogFragment dialog) {
    }

    public void onNegative(DialogFragment dialog) {
        onNegativeClick(dialog);
    }

    public void onNegativeClick(DialogFragment dialog) {
        onNegativeClicked(dialog);
    }

    public void onNegativeClicked(DialogFragment dialog) {
    }

    public void onNeutral(DialogFragment dialog) {
    }

    public void onItemClick(DialogFragment dialog, int which) {
        onItemSelected(dialog, which);
    }

    public void onItemSelected(DialogFragment dialog, int which) {
        onSelectItem(dialog, which);
    }

    public void onSelectItem(DialogFragment dialog, int which) {
    }

    public void onShow(DialogFragment dialog) {
    }

    public void onCancel(DialogFragment dialog) {
    }

    public void onDismiss(DialogFragment dialog) {
        onDismissed(dialog);
    }

    public void onDismissed(DialogFragment dialog) {
    }
}
