package flipboard.gui

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.annotation.StringRes
import app.android.util.getStringResOrNull
import app.android.util.setTextOrHide

/**
 * An action dialog consists of an optional title, a description and up to two action buttons.
 */
class ActionDialog private constructor(private val activity: Activity) {

    private val dialog = SwipeDismissBottomSheetDialog(activity)
    private val layout = ActionCardView(activity)

    /**
     * Unlike the setters, this returns Unit and cannot be chained.
     */
    fun hidePrimaryButton() {
        layout.actionButtonPrimary.visibility = View.GONE
    }

    fun setOnDismiss(onDismiss: () -> Unit): ActionDialog {
        // A dialog holds one dismiss listener, so a later call replaces the earlier one.
        dialog.setOnDismissListener {
            onDismiss()
        }
        return this
    }

    fun setPrimaryActionRes(
        @StringRes actionPrimaryResId: Int,
        onPrimaryActionClick: () -> Unit = {}
    ): ActionDialog {
        return setPrimaryAction(activity.getString(actionPrimaryResId), onPrimaryActionClick)
    }

    fun setPrimaryAction(actionPrimaryText: CharSequence,
                         onPrimaryActionClick: () -> Unit): ActionDialog {
        // Making the button visible undoes an earlier hidePrimaryButton call.
        layout.actionButtonPrimary.visibility = View.VISIBLE
        layout.actionButtonPrimary.setText(actionPrimaryText)
        layout.actionButtonPrimary.setOnClickListener {
            // Dismissal happens before the callback runs, so a callback that opens another dialog
            // does so after this one has been asked to close.
            dialog.dismiss()
            onPrimaryActionClick()
        }
        return this
    }

    fun setSecondaryActionRes(
        @StringRes actionSecondaryResId: Int,
        onSecondaryActionClick: () -> Unit = {}
    ): ActionDialog {
        return setSecondaryAction(activity.getString(actionSecondaryResId), onSecondaryActionClick)
    }

    fun setSecondaryAction(actionSecondaryText: CharSequence,
                           onSecondaryActionClick: () -> Unit = {}): ActionDialog {
        layout.actionButtonSecondary.visibility = View.VISIBLE
        layout.actionButtonSecondary.setText(actionSecondaryText)
        layout.actionButtonSecondary.setOnClickListener {
            dialog.dismiss()
            onSecondaryActionClick()
        }
        return this
    }

    /** Shows the dialog. */
    fun present() = show()

    /** Shows [message] in place of the description and disables the actions while work is in progress. */
    fun showProgress(message: CharSequence) {
        layout.descriptionTextView.setTextOrHide(message)
        layout.actionButtonPrimary.isEnabled = false
        layout.actionButtonSecondary.isEnabled = false
        // Back presses and outside touches no longer dismiss the dialog while progress is shown.
        dialog.setCancelable(false)
        show()
    }

    /** Dismisses the dialog. */
    fun close() = dialog.dismiss()

    fun show() {
        // Showing a window for a finishing activity can fail, so the call is skipped and the
        // dialog stays hidden.
        if (!activity.isFinishing) {
            dialog.show()
        }
    }

    /**
     * The constructor is private, so these methods are the only way to build a dialog; create
     * attaches the layout as content view.
     */
    companion object Factory {
        /**
         * A factory method for creating an ActionDialog from resource string Strings.
         *
         * @param activity the parent activity of this dialog
         * @param titleResId the string resource containing the title
         * @param descriptionResId the string resource containing the description
         * @param swipeDismissable whether to use swipe to dismiss
         */
        fun createFromResources(
            activity: Activity,
            @StringRes titleResId: Int,
            @StringRes descriptionResId: Int = 0,
            swipeDismissable: Boolean = true,
            cancelable: Boolean = true,
            enableClickableLinks: Boolean = false
        ): ActionDialog {
            // The title uses getString, but the description goes through getStringResOrNull
            // because its id defaults to 0.
            return create(activity,
                          title = activity.getString(titleResId),
                          description = activity.getStringResOrNull(descriptionResId),
                          swipeDismissable = swipeDismissable,
                          cancelable = cancelable,
                          enableClickableLinks = enableClickableLinks)
        }

        /**
         * A factory method for creating an [ActionDialog].
         *
         * @param activity the parent activity of this dialog
         * @param title the title of the dialog
         * @param description the description text
         * @param swipeDismissable whether to use swipe to dismiss
         * @param enableClickableLinks pass `true` to make links clickable
         */
        fun create(
            activity: Activity,
            title: CharSequence,
            description: CharSequence? = null,
            swipeDismissable: Boolean = true,
            cancelable: Boolean = true,
            enableClickableLinks: Boolean = false
        ): ActionDialog {
            val actionDialog = ActionDialog(activity)
            actionDialog.layout.titleTextView.setTextOrHide(title)
            actionDialog.layout.descriptionTextView.setTextOrHide(description)
            if (enableClickableLinks) {
                // Enable <a href="..."/> to work!
                actionDialog.layout.descriptionTextView.movementMethod = LinkMovementMethod.getInstance()
            }
            actionDialog.dialog.setContentView(actionDialog.layout)
            actionDialog.dialog.isSwipeDismissable = swipeDismissable
            actionDialog.dialog.setCancelable(cancelable)

            return actionDialog
        }
    }

    /**
     * Only the text changes: the button's visibility and click handler stay as they are, so a
     * hidden button stays hidden.
     */
    fun setPrimaryLabel(label: CharSequence) {
        layout.actionButtonPrimary.setText(label)
    }
}
