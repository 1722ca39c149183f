package flipboard.gui.board

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import k4.a_2

/** A no-op a_2. */
class EmptyBottomSheetCallback : a_2() {
    override fun b(offsetX: Float, offsetY: Float, offsetZ: Float, layout: BottomSheetLayout, view: View) {
    }
}
