package util

import flipboard.model.ConfigService
import res.R

/** Menu icons for a service's social actions; services that "favorite" instead of "like" get the star. */
object ServiceIcons {
    fun actionIcon(service: ConfigService): Int = R.drawable.share_icon

    fun replyItemIcon(service: ConfigService): Int = R.drawable.attribution_comment

    fun likeItemIcon(service: ConfigService, isLiked: Boolean): Int = when {
        service.likeIconStyle == "star" -> R.drawable.provider_star
        isLiked -> R.drawable.ic_liked
        else -> R.drawable.ic_like
    }
}
