/*
 * Defines a fixed set of UserCommsItem entries (a dialog, tooltips, full-screen sheets and a
 * snackbar), keyed by id, with their text read from string resources. Some entries point to
 * another entry through a SEQUENCE action, forming the chain add_magazine_to_home,
 * topic_added_to_home_check_it_out, topic_added_to_home_tip, topic_added_personalize_tip.
 * getRequestCode separately gives request codes to the two FULL_SCREEN onboarding ids only.
 */
package app.ads2

import android.content.Context

import app.res3.ColorIds
import app.res3.StringRes
import flipboard.gui.PopoverWindow
import flipboard.model.UserCommsAction
import flipboard.model.UserCommsActionType
import flipboard.model.UserCommsDisplayType
import flipboard.model.UserCommsItem
import flipboard.model.UserCommsPage
import flipboard.model.UserCommsType

/**
 * Holds no state; both functions depend only on their arguments.
 */
internal object UserCommsItems {
    /**
     * A new map is built on each call, with strings resolved through the given context, so the
     * text follows that context's locale. Callers look items up by the map key.
     */
    fun buildUserComms(context: Context): Map<String, UserCommsItem> {
        // Each key repeats the id passed as the item's first argument, and every SEQUENCE target
        // names another key here. So renaming an id means changing its key and any SEQUENCE that
        // points at it. Arguments are positional up to the pages list. After that, orientation is
        // named in every entry except topic_added_to_home_check_it_out, which passes 5000 and the
        // orientation positionally. The two onboarding sheets carry a CUSTOM action with an empty
        // value and a single page that repeats their own id, title and message.
        return mapOf(
            "add_magazine_to_home" to UserCommsItem(
                "add_magazine_to_home", UserCommsType.DIALOG,
                context.getString(StringRes.add_magazine_to_home_title),
                context.getString(StringRes.add_magazine_to_home_message),
                UserCommsDisplayType.SLIDE_UP_SHEET,
                context.getString(StringRes.add_magazine_to_home_confirm),
                context.getString(StringRes.add_magazine_to_home_dismiss),
                UserCommsAction(UserCommsActionType.SEQUENCE, "topic_added_to_home_check_it_out"),
                null
            ),
            "follow_tab_tip_id" to UserCommsItem(
                "follow_tab_tip_id", UserCommsType.TOOLTIP,
                context.getString(StringRes.follow_tab_tip),
                null,
                UserCommsDisplayType.HINT,
                null,
                null,
                null,
                null,
                orientation = PopoverWindow.Orientation.VERTICAL,
            ),
            "onboarding_share_interests_sheet" to UserCommsItem(
                "onboarding_share_interests_sheet", UserCommsType.EDU,
                context.getString(StringRes.onboarding_share_interests_title),
                context.getString(StringRes.onboarding_share_interests_message),
                UserCommsDisplayType.FULL_SCREEN,
                context.getString(StringRes.onboarding_button),
                null,
                UserCommsAction(UserCommsActionType.CUSTOM, ""),
                listOf(UserCommsPage(
                    "onboarding_share_interests_sheet",
                    context.getString(StringRes.onboarding_share_interests_title),
                    null,
                    context.getString(StringRes.onboarding_share_interests_message),
                    null,
                    null
                ))
            ),
            "onboarding_tune_personalization_sheet" to UserCommsItem(
                "onboarding_tune_personalization_sheet", UserCommsType.EDU,
                context.getString(StringRes.onboarding_tune_personalization_title),
                context.getString(StringRes.onboarding_tune_personalization_message),
                UserCommsDisplayType.FULL_SCREEN,
                context.getString(StringRes.onboarding_button),
                null,
                UserCommsAction(UserCommsActionType.CUSTOM, ""),
                listOf(UserCommsPage(
                    "onboarding_tune_personalization_sheet",
                    context.getString(StringRes.onboarding_tune_personalization_title),
                    null,
                    context.getString(StringRes.onboarding_tune_personalization_message),
                    null,
                    null
                ))
            ),
            "personalize_for_you" to UserCommsItem(
                "personalize_for_you", UserCommsType.TOOLTIP,
                context.getString(StringRes.personalize_for_you_tip),
                null,
                UserCommsDisplayType.HINT,
                context.getString(StringRes.tooltip_button),
                context.getString(StringRes.tooltip_button),
                UserCommsAction(UserCommsActionType.CUSTOM, "todo"),
                null,
                orientation = PopoverWindow.Orientation.VERTICAL,
            ),
            "search_more_topics_tooltip" to UserCommsItem(
                "search_more_topics_tooltip", UserCommsType.TOOLTIP,
                context.getString(StringRes.search_more_topics_tip),
                null,
                UserCommsDisplayType.HINT,
                null,
                context.getString(StringRes.tooltip_button),
                null,
                null,
                orientation = PopoverWindow.Orientation.VERTICAL,
            ),
            "topic_added_to_home_check_it_out" to UserCommsItem(
                "topic_added_to_home_check_it_out", UserCommsType.DIRECT_RESPONSE,
                context.getString(StringRes.topic_added_to_home_message),
                null,
                UserCommsDisplayType.SNACKBAR,
                context.getString(StringRes.topic_added_to_home_action),
                null,
                UserCommsAction(UserCommsActionType.SEQUENCE, "topic_added_to_home_tip"),
                null,
                5000,
                PopoverWindow.Orientation.VERTICAL,
            ),
            "topic_added_to_home_tip" to UserCommsItem(
                "topic_added_to_home_tip", UserCommsType.TOOLTIP,
                context.getString(StringRes.topic_added_to_home_tip),
                null,
                UserCommsDisplayType.HINT,
                context.getString(StringRes.tooltip_button),
                context.getString(StringRes.tooltip_button),
                UserCommsAction(UserCommsActionType.SEQUENCE, "topic_added_personalize_tip"),
                null,
                orientation = PopoverWindow.Orientation.VERTICAL,
            ),
            "topic_added_personalize_tip" to UserCommsItem(
                "topic_added_personalize_tip", UserCommsType.TOOLTIP,
                context.getString(StringRes.topic_added_personalize_tip),
                null,
                UserCommsDisplayType.HINT,
                null,
                context.getString(StringRes.tooltip_button),
                null,
                null,
                orientation = PopoverWindow.Orientation.VERTICAL,
            )
        )
    }

    /**
     * Only the two onboarding sheet ids return codes, taken from ColorIds; every other id, known
     * or unknown, returns -1.
     */
    fun getRequestCode(userCommId: String): Int {
        return when (userCommId) {
            "onboarding_share_interests_sheet" -> ColorIds.request_code_share_interests
            "onboarding_tune_personalization_sheet" -> ColorIds.request_code_tune_personalization
            else -> -1
        }
    }
}
