/*
 * Chooses the like label from the service's action type. Exactly "favorite" gets the favorite
 * label; any other value gets the like label.
 */
package flipboard.gui

import android.content.Context
import flipboard.model.ConfigService
import res.R

/** Labels for a service's social actions. */
object SocialFormatter {
    fun likeItemString(context: Context, service: ConfigService): String =
        context.getString(if (service.likeActionType == "favorite") R.string.favorite_label else R.string.like_label)
}
