package flipboard.gui

import android.content.Context
import androidx.annotation.StyleRes
import com.google.android.material.bottomsheet.BottomSheetDialog
import res.R

/**
 * A [BottomSheetDialog] that can disable a swipe-to-dismiss gesture.
 * If not explicitly set, it will be dismissable.
 */
class SwipeDismissBottomSheetDialog constructor(
    context: Context,
    @StyleRes theme: Int = R.style.BottomSheetDialogTheme
): BottomSheetDialog(context, theme) {

    /**
     * Defaults to true, so the dialog stays swipe-dismissable unless this is set to false.
     */
    var isSwipeDismissable: Boolean = true
        set(value) {
            field = value
            behavior.isHideable = value
        }

    override fun setCancelable(cancelable: Boolean) {
        // Order matters: super changes hideability, so the saved flag is applied again afterwards.
        super.setCancelable(cancelable)

        // when cancel is disabled, dialog's behavior "isHideable" is always set to false
        // so it's not possible to dismiss by swiping down
        behavior.isHideable = isSwipeDismissable
    }
}
