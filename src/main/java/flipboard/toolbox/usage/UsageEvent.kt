package flipboard.toolbox.usage

import androidx.collection.ArrayMap
import app.android.util.ViewRecycler

/**
 *
 *
 * Event object sent to analytics to represent a user interaction with the app.
 *
 */
class UsageEvent private constructor() : ViewRecycler.Recyclable {
    /**
     *
     *
     * Returns the ProductType
     *
     * @return the product type
     */
    /**
     *
     *
     * Sets the ProductType.
     *
     * @param prod_type product type
     */
    // e.g. android
    var prod_type: ProductType? = null

    @JvmField
    var event_category: EventCategory? = null

    // e.g. viewed
    @JvmField
    var event_action: EventAction? = null
    /**
     *
     *
     * Returns the Properties.
     *
     * @return the Properties.
     */
    /**
     *
     *
     * Sets the Properties.
     *
     * @param properties Properties.
     */
    var properties: Properties? = null
    /**
     * Nullable only at the type level. create() always leaves a map here on a fresh instance, and
     * set() treats null as a silent no-op.
     */
    var event_data: ArrayMap<String, Any?>? = null

    /**
     * Lowercase constant names are kept as they are. Any code that records enum values by name
     * would send these exact spellings.
     */
    enum class ProductType {
        android, briefing_plus, notification
    }

    /**
     * The entries are listed alphabetically. Each name is the literal category value, so renaming
     * one alters what gets recorded.
     */
    enum class EventCategory {
        ad,
        alert,
        app,
        branch_firstlaunch,
        email,
        firstlaunch,
        general,
        item,
        magazine,
        partner,
        personalize_for_you,
        profile,
        push_message,
        search,
        section,
        social,
        toc,
        user_comm,
        widget
    }

    /**
     * The entries are listed alphabetically, apart from the backticked `init`. Each name is the
     * literal action value.
     */
    enum class EventAction {
        accept_contributor_invite,
        activated,
        ad_placement,
        add_to_cart,
        associate_board,
        block,
        click,
        click_notification,
        comment,
        compose,
        connect_find_friends,
        crash_report,
        create,
        create_invite_link,
        disable_notifications,
        display,
        display_error,
        display_item,
        display_page,
        edit,
        edit_home,
        enable_notifications,
        end_of_feed,
        enter,
        enter_bar,
        exit,
        favorite,
        flip,
        follow,
        hint,
        hint_tap,
        /**
         * The backticks let the reserved word be used as a constant name. Its name() is still
         * "init".
         */
        `init`,
        install_attribution,
        interact,
        inventory,
        invite_contributor,
        join_group,
        leave_group,
        like,
        link_webenter,
        link_webview,
        login,
        mute,
        navigate,
        open_flipboard,
        open_helpshift_chat,
        pagebox_display,
        pagebox_tap,
        playback,
        quartile,
        receive,
        receive_contributor_invite,
        reload,
        remove_flipboard_icon,
        report,
        save_image,
        schedule_notification,
        share,
        share_image_data,
        show_find_friends,
        show_hidden_comment,
        show_less,
        social_card_view,
        subscribe,
        swipe,
        system_notification,
        tap,
        tap_action,
        tap_adds,
        tap_create,
        tap_edit,
        tap_fast_section_switcher,
        tap_flip,
        tap_followers,
        tap_invite_contributor,
        tap_item_overflow,
        tap_likes,
        tap_magazines,
        tap_report,
        tap_save,
        tap_share,
        tap_show_less,
        tap_storyboards,
        tap_view_on_web,
        toggle_off,
        toggle_on,
        trigger_notification,
        unfavorite,
        unfollow,
        unlike,
        unsubscribe,
        use_preloaded_data,
        viewed,
        vote_comment
    }

    /**
     * These names become event_data keys through set(CommonEventData, Any?). Keep them exactly as
     * spelled, including near-duplicates such as num_items and number_items.
     */
    enum class CommonEventData {
        accept,
        ad_campaign,
        ad_group,
        ad_id,
        ad_type,
        display_style,
        duration,
        event_url,
        filter,
        flip_count,
        franchise_id,
        franchise_type,
        imp_event,
        imp_type,
        item_density_override,
        item_id,
        item_partner_id,
        item_type,
        item_why,
        layout_time_spent,
        line_item_id,
        magazine_category,
        magazine_id,
        magazine_list,
        magazine_name,
        magazine_settings,
        magazine_type,
        method,
        nav_from,
        num_items,
        number_items,
        order_id,
        paywall,
        page_num,
        partner_id,
        partner_paywall_access_level,
        partner_paywall_status,
        phantom_follow,
        piped,
        preroll_ad,
        promoted,
        refer_url,
        referring_section_id,
        search_term,
        section_id,
        server_properties,
        source,
        success,
        tap_count,
        target_id,
        time_spent,
        top_result_offered,
        top_result_selected,
        tracker_token,
        type,
        url,
        view_count
    }

    enum class EventDataType {
        add_to_home,
        adjust_deep_link,
        branch_deep_link,
        category_selector,
        change_cover,
        clear_view_history,
        clear_view_history_confirmed,
        connect,
        create_account,
        delete,
        dialog,
        direct_response,
        discovery_module,
        dynamic_home_feed_hidden_section_viewed,
        dynamic_home_feed_hide_forever_alert,
        dynamic_home_feed_hide_forever_confirm,
        dynamic_home_feed_sheet,
        dynamic_home_feed_unhide,
        edit_privacy,
        edit_sources,
        edit_title_description,
        empty_token,
        flint,
        following,
        gam,
        gps_prompt_location_services,
        gps_prompt_soft,
        gps_prompt_system,
        gps_reprompt,
        group_magazine_invite_accept,
        home_tab,
        local_add_to_home_selector,
        local_category_selector,
        more_to_follow,
        ngl_opt_in_settings,
        no_network,
        notification_clear,
        notification_content,
        notification_recent,
        notification_settings,
        notification_social,
        paywall_indicator,
        personalize,
        pin_widget_to_home,
        private_mag,
        public_mag,
        reader_mode,
        recommended_follow,
        remove_from_home,
        report_ad,
        reset_data_and_settings,
        settings,
        tooltip,
        user_cancelled,
        user_cancelled_smartlock
    }

    enum class MethodEventData {
        anonymous_user,
        cover,
        displayed_favorites_full_alert,
        existing_user,
        favorites_full,
        fetch_topics,
        group_magazine_invite_accept,
        home_carousel,
        magazine_view,
        mute_profile,
        new_user,
        overflow_menu,
        personalize,
        unknown
    }

    enum class EventDataMethod {
        with_caption,
        without_caption
    }

    enum class DisplayStyle {
        carousel, grid, snackbar, story_roundup
    }

    enum class ItemType {
        article_slow_to_load_snackbar, history_profile_tab_tooltip, history_tooltip, like_feedback_snackbar
    }

    enum class PrerollReason {
        ad_load_error, dont_show_ad, duration_threshold, failed_to_create_tag, first_video, frequency_cap, incompatible_app_version, invalid_feed_item, pre_roll_fetch_in_progress, show_ad
    }

    enum class SourceData {
        id, original_id, original_service_id, service_id
    }

    enum class TargetId {
        accept, briefing, email, flipboard, play_store, pull_down
    }

    enum class QuartileEventData {
        q0, q25, q50, q75, q100
    }

    enum class PlaybackStartMethodData {
        auto_next_countdown, auto_next_manual, item, manual_next, manual_previous
    }

    enum class Filter {
        search_history
    }

    /**
     * Resets per-event state so a reused instance starts empty. The existing map is cleared rather
     * than replaced, and the existing Properties is re-initialised with usageManager. A fresh one
     * is built only when the field is null. This reads usageManager, so it must already be
     * assigned.
     */
    override fun onAddToBin(bin: ViewRecycler<*>) {}
    override fun onRemoveFromBin(bin: ViewRecycler<*>) {
        if (event_data != null) {
            event_data?.clear()
        } else {
            event_data = ArrayMap<String, Any?>()
        }
        if (properties != null) {
            properties?.init(usageManager)
        } else {
            properties = Properties(usageManager)
        }
    }

    /**
     *
     *
     * Sets an arbitrary KV pair.
     * Passing null as key will no-op. Passing null as a value will remove the key.
     *
     *
     * @param key   key to set in the map.
     * @param value value to set in the map.
     * @return this object
     */
    operator fun set(key: String?, value: Any?): UsageEvent {
        // Rules: a null key does nothing, a null value removes the key, and a non-null value
        // replaces any earlier value for that key. If event_data is null, both put and remove are
        // skipped without any error.
        if (key != null) {
            if (value == null) {
                if (event_data != null) {
                    event_data?.remove(key)
                }
            } else {
                if (event_data != null) {
                    event_data?.put(key, value)
                }
            }
        }
        // Returns this so Java callers can chain calls. With Kotlin's event[key] = value syntax,
        // the return value is discarded.
        return this
    }

    /**
     *
     *
     * Submit the event to the event queue.
     */
    @JvmOverloads
    fun submit(skipEventQueue: Boolean = false) {
        // Ownership passes to usageManager here. skipEventQueue defaults to false, and
        // @JvmOverloads also gives Java callers a no-argument submit().
        usageManager.submit(this, skipEventQueue)
    }

    /**
     *
     *
     * Sets an arbitrary KV pair, using the name of the key. See set(String, Object) for
     * more details.
     *
     *
     * @param key   key to set on the map
     * @param value value to set on map
     * @return this object
     */
    operator fun set(key: CommonEventData, value: Any?): UsageEvent {
        // The enum constant's name is the map key. For example, CommonEventData.nav_from is stored
        // as "nav_from", so renaming a constant changes the key that is recorded.
        return set(key.name, value)
    }

    companion object {
        /**
         * Values for CommonEventData.source. The nav_from values follow below and are meant for
         * the navFrom argument of create().
         */
        const val SOURCE_EMAIL = "email"
        const val SOURCE_SINGLE_ITEM_BACK = "single_item_back"
        // / Navigate from, nav_from
        const val NAV_FROM_APP_LINK = "app_link"

        const val NAV_FROM_APP_LAUNCH = "app_launch"

        /** nav from Layout Item  */
        const val NAV_FROM_LAYOUT_ITEM = "layout_item"

        /** nav from Layout nav bar  */
        const val NAV_FROM_LAYOUT_NAV_BAR = "layout_nav_bar"

        /** nav from Layout overflow menu  */
        const val NAV_FROM_LAYOUT_OVERFLOW = "layout_overflow"

        /** nav from Layout overflow menu root navigation  */
        const val NAV_FROM_LAYOUT_OVERFLOW_ROOT = "layout_overflow_root"

        const val NAV_FROM_DETAIL_BUTTON = "detail_button"

        const val NAV_FROM_DETAIL = "detail"

        /** nav from Layout end of feed section  */
        const val NAV_FROM_LAYOUT_END_OF_FEED = "layout_end_of_feed"

        const val NAV_FROM_SIGNIN = "signin"

        const val NAV_FROM_SIGNUP = "signup"

        /** nav from Content guide  */
        const val NAV_FROM_SIMPLE_CONTENT_GUIDE = "simple_content_guide"

        const val NAV_FROM_FRANCHISE_MORE = "franchise_more"

        /** nav from Franchise opt out flow  */
        const val NAV_FROM_FRANCHISE_OPT_OUT = "franchise_opt_out"

        /** nav from entering the search bar  */
        const val NAV_FROM_MAIN_SEARCH = "main_search"

        const val NAV_FROM_HOME_CAROUSEL = "home_carousel"

        const val NAV_FROM_LOCAL_PROMPT = "local_prompt"

        /** nav from Briefing cover view  */
        const val NAV_FROM_BRIEFING_COVER = "briefing_cover"

        /** nav from Briefing TOC view  */
        const val NAV_FROM_BRIEFING_TOC = "briefing_toc"

        const val NAV_FROM_ENDCARD = "endcard"

        const val NAV_FROM_ABOUT = "about"

        const val NAV_FROM_SHORTCUT_ACTION = "shortcut_action"

        /** nav from contributor list  */
        const val NAV_FROM_CONTRIBUTOR_LIST = "contributor_list"

        const val NAV_FROM_COMPLETE_PROFILE_MODAL = "complete_profile_modal"

        /** nav from group magazine invite acceptance flow  */
        const val NAV_FROM_GROUP_MAGAZINE_INVITE_ACCEPT = "group_magazine_invite_accept"

        /** nav from group magazine invite non-acceptance flow  */
        const val NAV_FROM_GROUP_MAGAZINE_NOT_NOW = "group_magazine_not_now"

        /** nav from group member list  */
        const val NAV_FROM_GROUP_MEMBER_LIST = "group_member_list"

        /** nav from join group prompt  */
        const val NAV_FROM_JOIN_GROUP_PROMPT = "join_group_prompt"

        /** nav from magazine contributors list  */
        const val NAV_FROM_MAGAZINE_CONTRIBUTORS = "magazine_contributors"

        /** nav from magazine cover  */
        const val NAV_FROM_MAGAZINE_COVER = "magazine_cover"

        /** nav from magazine header  */
        const val NAV_FROM_MAGAZINE_HEADER = "magazine_header"

        /** nav from followers list  */
        const val NAV_FROM_FOLLOWERS_LIST = "followers_list"

        /** nav from the article list within a section  */
        const val NAV_FROM_SECTION_ITEM = "section_item"

        /** nav from magazine view  */
        const val NAV_FROM_MAGAZINE_VIEW = "magazine_view"

        /**
         * The value differs from the constant's name and matches EventDataType.branch_deep_link,
         * so look up callers by the string, not by the name.
         */
        const val NAV_FROM_BRANCH = "branch_deep_link"

        /** nav from flip feed  */
        const val NAV_FROM_FLIP_FEED = "flip_feed"

        /** nav from external link  */
        const val NAV_FROM_EXTERNAL_LINK = "external_link"

        const val NAV_FROM_SOCIAL_CARD_VIEW = "social_card_view"

        const val NAV_FROM_SOCIAL_CARD = "social_card"

        /** nav from another app  */
        const val NAV_FROM_OTHER_APP = "other_app"

        /** nav from flipboard data lib api  */
        const val NAV_FROM_FLIPBOARD_DATA_LIB = "flipboard_data_lib"

        /** nav from widget  */
        const val NAV_FROM_WIDGET = "widget"

        const val NAV_FROM_SPOTLIGHT = "spotlight"

        /** nav from the app icon  */
        const val NAV_FROM_APP_ICON = "app_icon"

        /** nav from a push notification  */
        const val NAV_FROM_PUSH_NOTIFICATION = "push_notification"

        /** nav from a push notification to Briefing  */
        const val NAV_FROM_BRIEFING_PUSH_NOTIFICATION = "briefing_push_notification"

        const val NAV_FROM_BRIEFING_PROFILE = "briefing_profile"

        /** nav from a media player notification  */
        const val NAV_FROM_MEDIA_NOTIFICATION = "media_notification"

        /** nav from media player  */
        const val NAV_FROM_MEDIA_PLAYER = "media_player"

        /** nav from an advertisement  */
        const val NAV_FROM_ADVERTISEMENT = "advertisement"

        const val NAV_FROM_REMINDER_NOTIFICATION = "reminder_notification"

        /** nav from profile  */
        const val NAV_FROM_PROFILE = "profile"

        /** nav from the notification list  */
        const val NAV_FROM_NOTIFICATION_LIST = "notification_list"

        /** nav from edit home  */
        const val NAV_FROM_EDIT_HOME = "edit_home"

        const val NAV_FROM_SNACKBAR = "snackbar"

        /** nav from the bottom navigation bar  */
        const val NAV_FROM_BOTTOM_NAV = "bottom_nav"

        /** nav from logout  */
        const val NAV_FROM_LOGOUT = "logout"

        const val NAV_FROM_TYPEAHEAD_SEARCH = "typeahead_search"

        /** nav from trending search items  */
        const val NAV_FROM_TRENDING_SEARCH = "trending_search"

        /** nav from recent search items  */
        const val NAV_FROM_RECENT_SEARCH = "recent_search"

        /** nav from group item  */
        const val NAV_FROM_GROUP = "group"

        /** nav from section  */
        const val NAV_FROM_SECTIONLINK = "sectionLink"

        /** nav from subtab  */
        const val NAV_FROM_SUBTAB = "subtab"

        /** nav from topic tag  */
        const val NAV_FROM_TOPIC_TAG = "topic_tag"

        /** nav from toc list  */
        const val NAV_FROM_TOC = "toc"

        /** nav from package author  */
        const val NAV_FROM_PACKAGE_AUTHOR = "package_author"

        /** nav from story board  */
        const val NAV_FROM_STORY_BOARD = "story_board"

        /** nav from story roundup  */
        const val NAV_FROM_STORY_ROUNDUP = "story_roundup"

        const val NAV_FROM_SSTREAM = "sstream"

        const val NAV_FROM_FIND_YOUR_PASSION = "find_your_passion"

        const val NAV_FROM_FIRSTLAUNCH = "firstlaunch"

        /** nav from Briefing layout view  */
        const val NAV_FROM_BRIEFING_LAYOUT = "briefing_layout"

        /** nav from Briefing Top Stories item  */
        const val NAV_FROM_BRIEFING_TOP_STORIES = "briefing_top_stories"

        /** nav from Briefing Read More button  */
        const val NAV_FROM_BRIEFING_READ_MORE = "briefing_read_more"

        /** nav from Briefing search bar  */
        const val NAV_FROM_BRIEFING_SEARCH = "briefing_search"

        /** nav from link to a Briefing section  */
        const val NAV_FROM_BRIEFING_SECTION_LINK = "briefing_section_link"

        const val NAV_FROM_BRIEFING_TOPIC_CARD = "briefing_topic_card"

        const val NAV_FROM_BRIEFING_TOPIC_TAG = "briefing_topic_tag"

        const val NAV_FROM_BRIEFING = "briefing"

        const val NAV_FROM_PROFILE_ICON_BUTTON = "profile_icon_button"

        /** nav from default table of contents  */
        const val NAV_FROM_DEFAULT_TOC = "default_toc"

        const val NAV_FROM_CONTINUE = "continue"

        /** nav from Login Link  */
        const val NAV_FROM_LOGIN_LINK = "login_link"

        const val NAV_FROM_INVITE = "invite"

        const val NAV_FROM_FOLLOW_DISCOVERY = "follow_discovery"

        /** nav from follow button  */
        const val NAV_FROM_FOLLOW_BUTTON = "follow_button"

        const val NAV_FROM_BIXBY_FLIPBOARD_LOGO = "bixby_flipboard_logo"

        const val NAV_FROM_BIXBY_HOME_FIRST_LAUNCH = "bixby_home_first_launch"

        const val NAV_FROM_BIXBY_VIEW_MORE = "bixby_view_more"

        const val NAV_FROM_BIXBY_HOME_CUSTOMIZE = "bixby_home_customize"

        /** nav from Social login  */
        const val NAV_FROM_SOCIAL_LOGIN = "social_login"

        /** nav from Startup  */
        const val NAV_FROM_STARTUP = "startup"

        const val NAV_FROM_FLIPBOARD_TV_HOME = "flipboard_tv_home"

        /** nav from flipboard settings  */
        const val NAV_FROM_SETTINGS = "settings"

        /** Navigate to the app's OS Settings  */
        const val NAV_FROM_SYSTEM_SETTINGS = "system_settings"

        /** nav from magazine create  */
        const val NAV_FROM_MAGAZINE_CREATE = "magazine_create"

        /** nav from flip compose  */
        const val NAV_FROM_FLIP_COMPOSE = "flip_compose"

        const val NAV_FROM_BACKGROUND = "background"

        /** nav from flip UI  */
        const val NAV_FROM_FLIP_UI = "flip_ui"

        const val NAV_FROM_LAYOUT = "layout"

        const val NAV_FROM_LAYOUT_BUTTON = "layout_button"

        /** nav from unknown origin  */
        const val NAV_FROM_UNKNOWN = "unknown"

        /** nav from topic picker  */
        const val NAV_FROM_TOPIC_PICKER = "topic_picker"

        const val NAV_FROM_FIND_FRIENDS_FLIPBOARD = "find_friends_flipboard"

        const val NAV_FROM_FIND_FRIENDS_CONTACTS = "find_friends_contacts"

        const val NAV_FROM_FIND_FRIENDS_TWITTER = "find_friends_twitter"

        const val NAV_FROM_FIND_FRIENDS_WEIBO = "find_friends_weibo"

        const val NAV_FROM_FIND_FRIENDS = "find_friends"

        const val NAV_FROM_DISCOVERY_MODULE_CAROUSEL = "discovery_module_carousel"

        const val NAV_FROM_DISCOVERY_MODULE_GRID = "discovery_module_grid"

        const val NAV_FROM_NGL_CAROUSEL = "ngl_carousel"

        /** nav from partner end card  */
        const val NAV_FROM_PARTNER_END_CARD = "partner_end_card"

        /** nav from pagebox  */
        const val NAV_FROM_PAGEBOX = "pagebox"

        const val NAV_FROM_BOARDS = "boards"

        /**
         * Same string as SOURCE_EMAIL. The two are kept as separate constants for the nav_from and
         * source keys.
         */
        const val NAV_FROM_EMAIL = "email"

        const val NAV_FROM_FAST_SECTION_SWITCHER = "fast_section_switcher"

        const val NAV_FROM_PERSONALIZE_SHEET = "personalize_sheet"

        /**
         * Returns a UsageEvent from a recycle bin or a newly created one.
         *
         * @param eventAction  the EventAction
         * @param eventCategory  the EventCategory
         * @param navFrom the CommonEventData.nav_from value.
         * @return UsageEvent object that must be submitted.
         */
        fun create(
            eventAction: EventAction,
            eventCategory: EventCategory,
            navFrom: String
        ): UsageEvent {
            // Delegates to the overload below with the manager's current product type, then
            // records navFrom. Because navFrom is non-null, the key is always put whenever
            // event_data exists.
            val event = create(
                eventAction,
                eventCategory,
                usageManager.getProductType()
            )
            // The indexed assignment resolves to set(CommonEventData, Any?), so the value is
            // stored under the key "nav_from".
            event[CommonEventData.nav_from] = navFrom
            return event
        }

        /**
         * Helper method to recycle events.
         *
         * @param usageEvents the list to recycle.
         */
        fun recycle(usageEvents: List<UsageEvent>) {
            // Each event is handed back to the shared bin under the UsageEvent class key. A later
            // create() can return the same object and overwrite its fields, so callers must not
            // read or submit an event after recycling it.
            for (event in usageEvents) {
                recycleBin.add(UsageEvent::class.java, event)
            }
        }

        /**
         *
         *
         * Returns a UsageEvent from a recycle bin or a newly created one. and sets
         * the ProductType, EventCategory, EventAction on the object.
         *
         * @param eventAction  the EventAction
         * @param eventCategory  the EventCategory
         * @param productType the ProductType
         * @return UsageEvent object that must be submitted.
         */
        @JvmStatic
        @JvmOverloads
        fun create(
            eventAction: EventAction,
            eventCategory: EventCategory,
            productType: ProductType = usageManager.getProductType()
        ): UsageEvent {
            // A bin hit reuses an earlier event. The three type fields below are overwritten on
            // every path, but event_data and properties keep whatever the instance already holds.
            // In the code here, only onRemoveFromBin clears them.
            var event = recycleBin.take(UsageEvent::class.java, UsageEvent::class.java)
            // A miss builds a new instance with an empty map and new Properties, so set() never
            // silently drops values on a fresh event.
            if (event == null) {
                event = UsageEvent()
                event.event_data = ArrayMap()
                event.properties = Properties(usageManager)
            }
            // The type fields are set after the bin lookup so that a reused event never keeps the
            // previous event's product, category or action.
            event.prod_type = productType
            event.event_category = eventCategory
            event.event_action = eventAction
            return event
        }

        /**
         * Must be assigned before the first create(), submit() or recycle round-trip. Reading it
         * earlier throws UninitializedPropertyAccessException, because the default productType
         * argument and onRemoveFromBin both read it.
         */
        lateinit var usageManager: UsageManager
        /**
         * One bin lives in the companion, so it is shared by every UsageEvent in the process.
         * Events from any caller are recycled into, and taken from, this single pool.
         */
        private val recycleBin: ViewRecycler<Class<*>> = ViewRecycler<Class<*>>(1, 15)
    }
}
