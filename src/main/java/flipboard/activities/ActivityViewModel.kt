package flipboard.activities

import androidx.lifecycle.i0_2

open class ActivityViewModel : i0_2() {
    var pageStates: Map<Int, FlipboardActivity.ActivityResultCallback>? = null
    var isLoading = false
    var isRefreshing = false
    var isError = false
}
