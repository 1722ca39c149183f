/*
 * Open ViewModel holding a map of result callbacks plus loading, refreshing and error flags.
 */
package flipboard.activities

import androidx.lifecycle.ViewModel

open class ActivityViewModel : ViewModel() {
    var pageStates: Map<Int, FlipboardActivity.ActivityResultCallback>? = null
    var isLoading = false
    var isRefreshing = false
    var isError = false
}
