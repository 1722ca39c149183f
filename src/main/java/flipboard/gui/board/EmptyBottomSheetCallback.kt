/*
 * A bottom-sheet view transformer whose transformView leaves the view unchanged for every offset
 * and layout.
 */
package flipboard.gui.board

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.BaseViewTransformer

/** A no-op a_2. */
class EmptyBottomSheetCallback : BaseViewTransformer() {
    override fun transformView(offsetX: Float, offsetY: Float, offsetZ: Float, layout: BottomSheetLayout, view: View) {
    }
}
