/*
 * Shows a snackbar confirming the author follow, with the link title inserted into the
 * confirmation format; button text and index are ignored.
 */
package app.ads2

import android.view.View
import app.android.util.MessageFormatter
import app.res3.StringRes
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedSectionLink

internal class SnackbarTextAction(
    private val view: View,
    private val activity: FlipboardActivity,
    private val link: FeedSectionLink
) : (String?, Int?) -> Unit {
    override fun invoke(buttonText: String?, which: Int?) {
        ShareUtils.showSnackbarText(
            view,
            MessageFormatter.format(activity.getString(StringRes.follow_author_confirmation_format), link.title),
            -1
        )
    }
}
