package app.ads2

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

private const val SOCIAL_FOLLOW = "person_follow"

private const val SOCIAL_FOLLOW_LIKE = "person_follow_like"


private const val ADDITIONAL_USAGE_ITEM_WHY_KEY = "item_why"

private const val FRANCHISE_SOURCE = "franchise_source"


fun FeedItem.isFromSocialFollow(): Boolean {
  // Only the exact values "person_follow" and "person_follow_like" match. A missing map or key
  // gives false.
  return when (additionalUsage?.get(ADDITIONAL_USAGE_ITEM_WHY_KEY)) {
    SOCIAL_FOLLOW, SOCIAL_FOLLOW_LIKE -> true
    else -> false
  }
}

fun FeedItem.isFromSocialFollowFlip(): Boolean {
  return additionalUsage?.get(ADDITIONAL_USAGE_ITEM_WHY_KEY) == SOCIAL_FOLLOW
}

fun FeedItem.isFromSocialFollowLike(): Boolean {
  return additionalUsage?.get(ADDITIONAL_USAGE_ITEM_WHY_KEY) == SOCIAL_FOLLOW_LIKE
}

/**
 * Check if item was served from social follow item but we don't actually have
 * that magazine or the like in our sections.
 */
fun FeedItem.isPhantomFollow(): Boolean {
  // This test is looser than isFromSocialFollow: any string containing "follow", in any case,
  // counts.
  val isFromSocialFollow = additionalUsage?.get(ADDITIONAL_USAGE_ITEM_WHY_KEY)
      .let { it is String && it.contains("follow", ignoreCase = true) }

  val franchiseSourceId = additionalUsage?.get(FRANCHISE_SOURCE)

  // An absent or non-string franchise source means it is not a phantom follow.
  if (!isFromSocialFollow || franchiseSourceId !is String) {
    return false
  }
  // A phantom follow is one where none of the user's sections has a remote id matching the
  // franchise source.
  return FlipboardManager.instance.user.sections.find {
    Section.FACTORY.remoteIdsMatch((it as Section).remoteId, franchiseSourceId)
  } == null
}

/** The social-follow checks, for callers that pass the item as an argument. */
object SocialFollowChecks {
  fun isFromSocialFollow(item: FeedItem) = item.isFromSocialFollow()

  fun isFromSocialFollowFlip(item: FeedItem) = item.isFromSocialFollowFlip()

  fun isFromSocialFollowLike(item: FeedItem) = item.isFromSocialFollowLike()

  fun isPhantomFollow(item: FeedItem) = item.isPhantomFollow()
}
