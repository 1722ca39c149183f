/*
 * Extends the AppCompat toolbar with the app's own content: an optional title text, follow button,
 * busy spinner and personalize button chosen by a bit mask attribute, a back icon or read-more
 * navigation area, a bottom divider, and menus for feed item and web detail screens. The
 * constructor themes the context from the inverted and accent attributes before the superclass
 * sees it. Then init reads the styleable attributes and calls setupToolbar, which adds the child
 * views and colors them. All menu clicks go through one internal listener that walks a list of
 * added handlers, newest first, so updateMenu, updateWebMenu and updateDebugAdMenu add handlers
 * rather than replacing earlier ones. The inverted and accent flags set at construction drive the
 * icon and text tints.
 */
package flipboard.gui.actionbar

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat

import com.google.android.gms.ads.MobileAds

import flipboard.gui.FLBusyView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.SocialFormatter
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.board.FollowedTopicNavigator
import flipboard.gui.item.WebDetailView
import flipboard.gui.section.FeedItemLessLikeThisOptions
import flipboard.gui.section.SectionLauncher
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.GlobalPrefs
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import app.community.JoinGroupButton

import res.R

import app.android.util.LazyValue
import app.android.util.getColorCompat
import app.android.util.getDrawableOrThrow
import app.android.util.getThemeBoolean
import app.android.util.tintDrawable

import app.usage.UsageEvents

import app.ads2.AttributionText
import app.ads2.DfpAdHelper
import app.ads2.FlipLog
import app.ads2.ReaderEduHelper
import app.ads2.canSaveImage
import util.ServiceIcons
import app.ads2.SocialHelper
import app.ads2.findActivity
import flipboard.util.reportBugWithScreenshot
import app.usage.trackUpNavigation

/**
 * The superclass receives a ContextThemeWrapper built by the companion's wrapWithTheme. That call
 * has to be static, because it runs as a constructor argument before any instance field exists.
 */
class FLToolbar(context: Context, attrs: AttributeSet) : Toolbar(wrapWithTheme(context, attrs, 0), attrs) {
    /**
     * When true and isInverted is false, menu icons are tinted with the brand color instead of
     * black. Inverted wins when both are set.
     */
    private var accentIcons: Boolean = false
    var isInverted = false
    /**
     * Handlers consulted by onMenuItemClick. addMenuItemClickListener inserts at index 0, so the
     * most recently added handler runs first.
     */
    private val menuItemListeners = mutableListOf<OnMenuItemClickListener>()
    /**
     * The only listener the overridden setOnMenuItemClickListener passes on to the superclass.
     * Every other listener given to that method is ignored.
     */
    private val menuItemClickListener = OnMenuItemClickListener { item -> onMenuItemClick(item) }
    /**
     * Holds the listener built by the latest updateMenu call. Each call replaces it.
     */
    private var commentaryObserver: FeedItem.CommentaryChangedObserver? = null
    /**
     * Title read from android:title in readAttributes. It is applied only if initViews creates a
     * title text view.
     */
    private var title: String? = null
    /**
     * Bit mask from the visibility_flags attribute, decoded in initViews: 1 adds the title, 2 the
     * follow button, 4 the busy view and 8 the personalize button.
     */
    private var visibilityFlags: Int = 0
    /**
     * Changing this repaints through updateDividerPaint. dispatchDraw reads it on every draw to
     * decide whether to paint the bottom line.
     */
    var dividerEnabled = false
        set(value) {
            field = value
            updateDividerPaint()
        }
    /**
     * -1 means no divider_color attribute was given. In that case updateColors replaces it with
     * defaultDividerColor, which depends on isInverted.
     */
    private var dividerColor: Int = -1
    private var dividerHeight: Int = resources.getDimensionPixelSize(R.dimen.toolbar_divider_height)
    /**
     * Horizontal inset applied to both ends of the divider. The divider_inset attribute can
     * override it.
     */
    private var dividerInset: Int = context.resources.getDimensionPixelSize(R.dimen.toolbar_divider_inset)
    private val dividerPaint = Paint()
    /**
     * Created only when flag 2 is set and this is not the first launch. Otherwise it stays null
     * and the follow methods do nothing.
     */
    private var followButton: FollowButton? = null
    /**
     * Created by initViews when flag 4 is set. addOriginButton removes it and sets it back to
     * null.
     */
    private var busyView: FLBusyView? = null
    /**
     * Used as both the width and the height of the busy view. It is resolved on first read.
     */
    private var busyViewSize: Int by LazyValue { resources.getDimensionPixelSize(R.dimen.header_icon_touch_target_height) }


    /**
     * View added by addCustomView, either the read-more area or a layout from setCustomTitleView.
     * Only one is kept, because adding a new one removes the previous one.
     */
    private var customTitleView: View? = null
    /**
     * Prefers the text title created by initViews and falls back to the custom view. It is null
     * when neither exists.
     */
    val titleView: View?
        get() = titleTextView ?: customTitleView

    // An optional WebDetailView that is placed in this toolbar
    private var webDetailView: WebDetailView? = null
    private var titleTextView: FLTextView? = null
    /**
     * Text appearance from titleTextAppearance, or -1 when absent. With -1, initViews applies its
     * own color, size, font and auto-size.
     */
    private var titleStyleRes = -1

    /**
     * Evaluated at each read, so it follows the current isInverted value.
     */
    private val defaultDividerColor: Int
        get() = context.getColorCompat(if (isInverted) R.color.divider_inverted else R.color.divider)

    /**
     * The reader-mode item is promoted before the view is stored. showReaderModeItem does nothing
     * if the current menu has no reader-mode item, for example when updateMenu removed it.
     */
    fun attachWebDetailView(detailView: WebDetailView) {
        showReaderModeItem()
        this.webDetailView = detailView
    }

    /**
     * Used in read-more mode. It drops the like item, then sets show-as-action to 0 on every
     * remaining item, which moves them all into the overflow. The size is read after the removal,
     * so the index loop stays in range.
     */
    private fun hideExtraMenuItems() {
        val menu = menu
        menu.removeItem(likeItemId)
        val size = menu.size()
        for (i in 0 until size) {
            menu.getItem(i).setShowAsAction(0)

        }
    }

    /**
     * Takes the color already stored in dividerColor, so callers must update dividerColor first.
     * invalidate schedules a redraw so dispatchDraw repaints the line.
     */
    private fun updateDividerPaint() {
        dividerPaint.color = dividerColor
        invalidate()
    }

    private fun hasBusyView(): Boolean {
        return busyView != null
    }

    private fun removeCustomTitleView() {
        val view = customTitleView
        if (view != null) {
            removeView(view)
        }
        customTitleView = null
    }

    /**
     * Removes any earlier custom view first, so repeated calls, such as setupNavigation running
     * more than once with up text enabled, leave only one custom view.
     */
    private fun addCustomView(customView: View, params: ViewGroup.LayoutParams) {
        removeCustomTitleView()
        this.customTitleView = customView
        addView(customView, params)
    }

    /**
     * Liked takes precedence over inverted and accent. So a liked item keeps the like color on
     * both light and dark toolbars.
     */
    private fun getLikeIconColor(isLiked: Boolean): Int {
        return when {
            isLiked -> context.getColorCompat(R.color.activity_like_selected)
            isInverted -> Color.WHITE
            accentIcons -> context.getColorCompat(R.color.brand)
            else -> Color.BLACK
        }
    }

    /**
     * Order matters. The internal click listener is installed first, because it is the only one
     * the override accepts. Navigation and child views come next, and updateColors then tints the
     * views just created. The default home, search and settings handler is added last. Because
     * later handlers are prepended, any handler added afterwards is consulted before this one.
     */
    fun setupToolbar() {
        setOnMenuItemClickListener(menuItemClickListener)
        setupNavigation()
        initViews()
        updateColors()
        addMenuItemClickListener { item ->
            when (item.itemId) {
                // android.R.id.home is the id the platform uses for the toolbar's home/up button.
                android.R.id.home -> findActivity().navigateUp()
                R.id.action_search -> findActivity().openSearch(null, null)
                R.id.action_settings -> FLPreferenceActivity.start(context)
                else -> return@addMenuItemClickListener false
            }
            return@addMenuItemClickListener true
        }
    }

    /**
     * Views are added in the order follow button, busy view, title, personalize button. For
     * example, visibility_flags 5 (binary 101) yields only the busy view and the title.
     */
    private fun initViews() {
        // Bits of the visibility_flags attribute
        val showFollowButton = visibilityFlags and 2 == 2
        val showTitle = visibilityFlags and 1 == 1
        val showBusyView = visibilityFlags and 4 == 4
        val showPersonalizeButton = visibilityFlags and 8 == 8
        // The start content inset is reused as the top and bottom margin of the busy view.
        val insetStart = contentInsetStart

        if (showFollowButton) {
            // No follow button is added on first launch, even when flag 2 is set.
            val isFirstLaunch = FlipboardManager.instance.isFirstLaunch()
            if (!isFirstLaunch) {
                val button = FollowButton(findActivity())
                button.setInverted(isInverted)
                val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL)
                params.marginEnd = resources.getDimensionPixelSize(R.dimen.follow_button_margin)
                addView(button, params)
                followButton = button
            }
        }

        if (showBusyView) {
            val progress = FLBusyView(findActivity())
            progress.visibility = View.GONE
            progress.id = R.id.header_progress2
            val params = LayoutParams(busyViewSize, busyViewSize, Gravity.START or Gravity.CENTER_VERTICAL)
            params.setMargins(0, insetStart, 0, insetStart)
            addView(progress, params)
            busyView = progress
        }

        if (showTitle) {
            val textView = FLTextView(context)
            // An explicit text appearance replaces all of the fallback styling in the else branch,
            // including auto-size.
            if (titleStyleRes != -1) {
                TextViewCompat.setTextAppearance(textView, titleStyleRes)
            } else {
                textView.setTextColor(context.getColorCompat(if (isInverted) R.color.toolbar_tint_color_inverted else R.color.toolbar_tint_color))
                val textSize = resources.getDimensionPixelSize(R.dimen.header_text_size1x)
                textView.applyTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                textView.maxLines = 2
                // The font is skipped in the layout editor's edit mode, so the view can still
                // render there.
                if (!isInEditMode) {
                    textView.typeface = ResourcesCompat.getFont(context, R.font.toolbar_title)
                }
                // Auto-size shrinks the text uniformly from header_text_size1x down to
                // header_text_size_min in 1px steps, so long titles fit in two lines.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        textView,
                        resources.getDimensionPixelSize(R.dimen.header_text_size_min),
                        textSize,
                        1,
                        TypedValue.COMPLEX_UNIT_PX)
            }
            addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            titleTextView = textView
            // Applies the title read from attributes now that a text view exists to hold it.
            setTitle(title)
        }

        if (showPersonalizeButton) {
            // Inflated without attaching, then added with explicit end/center layout params. It
            // stays visible as inflated until setupPersonalizeButton or hidePersonalizeButton
            // changes it.
            personalizeButton = LayoutInflater.from(context).inflate(R.layout.view_std_icon, this, false) as ImageView
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL)
            addView(personalizeButton, params)
        }
    }

    /**
     * Set from the navigation_enabled attribute or setNavigationOptions. Only this class can write
     * it.
     */
    var navigationEnabled = false
        private set
    private var upTextEnabled = false
    private var usagePartnerId: String? = null

    /**
     * Stores the options, then rebuilds the navigation icon and up-text area immediately.
     * usagePartnerId is sent later in onUpButtonClick.
     */
    fun setNavigationOptions(navigationEnabled: Boolean, upText: Boolean, usagePartnerId: String?) {
        this.navigationEnabled = navigationEnabled
        this.upTextEnabled = upText
        this.usagePartnerId = usagePartnerId
        setupNavigation()
    }

    /**
     * The back icon is tinted white on inverted toolbars and black otherwise. Its click leaves
     * through the activity's navigateUp.
     */
    private fun setupNavigation() {
        if (navigationEnabled) {
            navigationIcon = context.getDrawableOrThrow(R.drawable.navigation_back).tintDrawable(if (isInverted) Color.WHITE else Color.BLACK)
            setNavigationContentDescription(R.string.back_button)
            setNavigationOnClickListener { findActivity().navigateUp() }
        } else {
            navigationIcon = null
        }

        // In read-more mode a text area replaces the title view, and the menu is pushed to the
        // overflow. updateMenu repeats hideExtraMenuItems because it rebuilds the menu after this
        // runs.
        if (upTextEnabled) {
            val view = LayoutInflater.from(context).inflate(R.layout.attribution_nav_bar, this, false)
            val textView = view.findViewById<FLTextView>(R.id.toolbar_up_text)!!
            textView.text = AttributionText.buildReadMoreText(context)
            textView.setTextColor(if (isInverted) Color.WHITE else Color.BLACK)
            view.setOnClickListener { onUpButtonClick() }
            addCustomView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            hideExtraMenuItems()
        } else {
            logo = null
        }
    }

    /**
     * One branch finishes the current activity with the up-navigation animation. The other builds
     * a home intent tagged "single_item_back" with the partner id and launches it.
     */
    private fun onUpButtonClick() {
        if (FlipboardManager.instance.isBoxer) {
            trackUpNavigation(context, "single_item_back", "briefing_plus_read_more_on_flipboard")
            findActivity().overridePendingTransition(R.anim.up_navigation_enter, R.anim.up_navigation_exit)
            findActivity().finish()
        } else {
            val intent = findActivity().createHomeIntent("single_item_back")
            intent.putExtra("usage_partner_id", usagePartnerId)
            findActivity().launchHomeIntent(intent)
        }
    }

    /**
     * Does nothing if the current menu has no item with this id.
     */
    fun setMenuItemTitle(menuItemId: Int, title: String) {
        val item = menu.findItem(menuItemId)
        item?.title = title
    }

    /**
     * Acts only when the visibility actually changes. On becoming visible, the icon is tinted with
     * the toolbar color, except for a checked like item, which keeps its liked color.
     */
    fun setMenuItemVisible(menuItemId: Int, visible: Boolean) {
        val item = menu.findItem(menuItemId)
        if (item != null && item.isVisible != visible) {
            item.isVisible = visible
            if (visible && (item.itemId != likeItemId || !item.isChecked)) {
                // color system icons with the color we're using elsewhere in the ActionBar
                item.icon?.let {
                    val color = when {
                        isInverted -> Color.WHITE
                        accentIcons -> context.getColorCompat(R.color.brand)
                        else -> Color.BLACK
                    }
                    item.icon = it.tintDrawable(color)
                }
            }
        }
    }

    /**
     * The show-as-action mode is applied even when visibility does not change, because
     * setMenuItemVisible may return early.
     */
    fun setMenuItemVisibleWithAction(menuItemId: Int, visible: Boolean, showAsAction: Int) {
        val item = menu.findItem(menuItemId)
        item?.setShowAsAction(showAsAction)
        setMenuItemVisible(menuItemId, visible)
    }

    /**
     * Does nothing when no follow button was created. Otherwise it binds the section and its
     * remote id and makes the button visible.
     */
    fun setFollowSection(section: Section, navFrom: String) {
        followButton?.let {
            it.setSection(section)
            it.setFeedId(section.remoteId)
            it.from = navFrom
            it.visibility = View.VISIBLE
        }
    }

    /**
     * Pins the reader-mode item to the bar and enables it, if the current menu contains it.
     */
    fun showReaderModeItem() {
        val item = menu.findItem(readerModeItemId)
        item?.let {
            it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            it.setEnabled(true)
        }
    }

    /**
     * Set when the reader-mode item is tapped, even if no WebDetailView is attached.
     */
    var readerModeTappedAtleastOnce = false

    /**
     * Uses the same color rule as setMenuItemVisible: white when inverted, brand when accent icons
     * are on, black otherwise. A checked like item is skipped so its liked tint survives. The
     * overflow icon gets the same color.
     */
    fun tintMenuIcons() {
        val color = when {
            isInverted -> Color.WHITE
            accentIcons -> context.getColorCompat(R.color.brand)
            else -> Color.BLACK
        }
        val menu = menu
        val itemCount = menu.size()
        for (i in 0 until itemCount) {
            val item = menu.getItem(i)
            if (item.itemId != likeItemId || !item.isChecked) {
                item.icon?.run {item.icon = tintDrawable(color)}
            }
        }
        overflowIcon?.run { overflowIcon = tintDrawable(color) }
    }

    /**
     *
     * @param section passed into SocialHelper in shareItem action
     * @param feedItem the [FeedItem] that will be acted upon when menu items are clicked
     * @param showMention whether or not to offer the social actions (share, like)
     * @param showReply whether or not to show the reply menu item
     * @param rootItem main item that this is from
     * @param shouldShowHide whether hide and mute should be enabled
     */
    fun updateMenu(section: Section, feedItem: FeedItem, showMention: Boolean, showReply: Boolean, rootItem: FeedItem, navFrom: String, shouldShowHide: Boolean) {
        // Each call fully rebuilds the menu. It clears it, inflates the dense feed-detail menu,
        // then removes the items that do not apply, and finally adds one more click handler to the
        // list.
        val flipboardManager = FlipboardManager.instance
        val service = flipboardManager.configService("flipboard")
        val commentaryListener = CommentaryListener(this, service)
        commentaryObserver = commentaryListener

        // Social items (share and like) need a logged-in user and showMention. Like also needs a
        // non-anonymous user and a like target on the item.
        val canDoSocial = flipboardManager.currentUser.isLoggedIn && showMention
        val menu = this.menu
        menu.clear()

        findActivity().menuInflater.inflate(R.menu.menu_standard_feed_detail_dense, menu)
        if (canDoSocial && rootItem.canShare(service)) {
            val shareItem = menu.findItem(shareItemId)
            // The share item's title and icon come from the item's service config, so they differ
            // by service.
            shareItem.setTitle(service.singularShareItemString().capitalize())
            shareItem.setIcon(ServiceIcons.actionIcon(service))
        } else {
            menu.removeItem(shareItemId)
        }

        if (!rootItem.canShareLink) {
            menu.removeItem(shareLinkItemId)
        }

        val likeItem = feedItem.itemForFlipboardLike
        val isLoggedIn = !FlipboardManager.instance.currentUser.isAnonymous
        if (canDoSocial && likeItem != null && isLoggedIn) {
            val liked = likeItem.isLiked
            val menuItem = menu.findItem(likeItemId)
            // The like icon and checked state reflect the current liked state. An attach-state
            // listener is registered with the like target and this call's commentary listener.
            menuItem.setTitle(SocialFormatter.likeItemString(findActivity(), service).capitalize())
                    .setIcon(getLikeIcon(service, liked))
                    .isChecked = liked
            addOnAttachStateChangeListener(AttachStateListener(likeItem, commentaryListener))
        } else {
            menu.removeItem(likeItemId)
        }

        if (feedItem.primaryItem.canReply && showReply) {
            val replyItem = menu.findItem(replyItemId)
            replyItem.setIcon(ServiceIcons.replyItemIcon(service))
        } else {
            menu.removeItem(replyItemId)
        }

        // The reader-mode item is kept only when the reader is available. attachWebDetailView and
        // showReaderModeItem promote it to the bar later.
        if (ReaderEduHelper.isReaderAvailable()) {
            val readerModeItem = menu.findItem(readerModeItemId)
            readerModeItem.setIcon(R.drawable.icon_book_line)
        } else {
            menu.removeItem(readerModeItemId)
        }

        if (rootItem.canShareLink) {
            val viewAuthorMenu = menu.findItem(authorItemId)
            viewAuthorMenu.title = resources.getString(R.string.view_on___authors).capitalize()
        } else {
            menu.removeItem(authorItemId)
        }

        if (!rootItem.canSaveImage()) {
            menu.removeItem(openItemId)
        }

        // Uses the first entry of urls, falling back to sourceURL. With no usable URL, the
        // view-on-web item is removed.
        var url = rootItem.urls?.firstOrNull() ?: rootItem.sourceURL

        if (url == null || url.isBlank()) {
            menu.removeItem(viewOnWebItemId)
        }

        // Mark unread stays only if the item can be read, can be unread and is currently read. All
        // three must hold.
        if (!rootItem.canRead || !rootItem.canUnread || !rootItem.isRead) {
            menu.removeItem(markUnreadItemId)
        }

        if (!shouldShowHide) {
            menu.removeItem(hideItemId)
        }

        // Mute needs shouldShowHide, plus either item-level muting or, when mute is enabled
        // app-wide, a mutable section.
        if (!shouldShowHide || (!rootItem.getCanMute() && !(flipboardManager.isMuteEnabled && section.isMutable))) {
            menu.removeItem(muteItemId)
        }
        // This may inflate the debug menu into the same menu and add its handler before the feed
        // handler below. The feed handler returns false for the debug id, so the click falls
        // through to it.
        updateDebugAdMenu(section)
        // Captures this call's section, items and navFrom. Handlers from earlier calls stay in the
        // list and run only if this one returns false.
        addMenuItemClickListener { menuItem ->
            val firedMenuItemId = menuItem.itemId
            when (firedMenuItemId) {
                shareItemId -> {
                    SocialHelper.shareWithService(findActivity(), section, rootItem, navFrom)
                }
                shareLinkItemId -> {
                    SocialHelper.shareItemSheet(findActivity(), rootItem, section, navFrom)
                }
                likeItemId -> {
                    // likeItem is null when the item has no like target. In that case the tap is
                    // reported as handled, but nothing is toggled.
                    if (likeItem != null) {
                        SocialHelper.toggleLike(rootItem, findActivity(), section, navFrom)
                    }
                }
                replyItemId -> {
                    SocialHelper.openComments(feedItem, section, findActivity(), "detail_button", false)
                }
                authorItemId -> {
                    var link = rootItem.authorSectionLink ?: rootItem.topicSectionLink
                    SocialHelper.viewAuthor(findActivity(), findActivity().rootView, section, rootItem, if (showMention) "detail" else "social_card", link?.title)
                }
                readerModeItemId -> {
                    readerModeTappedAtleastOnce = true

                    // The usage event is sent only when a WebDetailView is attached and switched
                    // to reader view.
                    webDetailView?.apply {
                        showReaderView()
                        UsageEvents.createItemEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section, feedItem, feedItem.service)
                                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reader_mode)
                                .submit()
                    }
                }
                openItemId -> {
                    findActivity().reportBugWithScreenshot(rootItem, section)
                }
                viewOnWebItemId -> {
                    SocialHelper.openLink(findActivity(), rootItem)
                    UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, rootItem, rootItem.service)
                            .set(UsageEvent.CommonEventData.nav_from, navFrom)
                            .submit()
                }
                muteItemId -> {
                    val reasonText = FeedItemLessLikeThisOptions.getReasonText(findActivity(), rootItem, section, navFrom)
                    FeedItemLessLikeThisOptions.showMuteOptions(findActivity(), rootItem, section, reasonText, navFrom)
                }
                hideItemId -> {
                    FeedItemLessLikeThisOptions.showHideOptions(findActivity(), rootItem, section, navFrom)
                }
                markUnreadItemId -> {
                    // The read flag is cleared locally before the server request. Both callbacks
                    // only log, so the local flag is not restored if the request fails.
                    rootItem.isRead = false
                    val cb = object : FlapClient.FlapCallback<Map<String, Any>> {
                        override fun onSuccess(result: Map<String, Any>) {
                            val log = FlipLog.mainLogger
                            if (log.isEnabled) {
                                Log.i(FlipLog.tag, "successfully mark unread item: " + rootItem.id)
                            }
                        }

                        override fun onError(message: String) {
                            val log = FlipLog.mainLogger
                            if (log.isEnabled) {
                                Log.w(FlipLog.tag, "failed to mark unread item: " + rootItem.id)
                            }
                        }
                    }
                    flipboardManager.feedFetcher.markItemsUnread(flipboardManager.currentUser, section.remoteId, listOf(rootItem), cb)
                }
                else -> {
                    return@addMenuItemClickListener false
                }
            }

            return@addMenuItemClickListener true
        }
        // Icons are tinted after every insertion and removal so the final set matches the toolbar
        // colors. The read-more mode then moves everything to the overflow.
        tintMenuIcons()
        if (upTextEnabled) {
            hideExtraMenuItems()
        }
    }

    /**
     * Rebuilds the menu for a web page. The share actions read webDetailView.currentUrl at tap
     * time, so they use the page shown when the item is tapped.
     */
    fun updateWebMenu(webDetailView: WebDetailView, section: Section?, navFrom: String) {
        menu.clear()
        findActivity().menuInflater.inflate(R.menu.menu_standard_web_detail_dense, menu)
        updateDebugAdMenu()
        addMenuItemClickListener { item ->
            val firedMenuItemId = item.itemId

            // In this menu the author item id opens the share activity for the current URL, after
            // logging a magazine flip tap.
            if (firedMenuItemId == authorItemId) {
                UsageEvents.magazineTapFlip(section?.sectionId, navFrom).submit()
                SocialHelper.openShareActivity(findActivity(), webDetailView.currentUrl, section, navFrom)
            } else if (firedMenuItemId == shareLinkItemId) {
                // Sharing link.
                val item = FeedItem()
                item.sourceURL = webDetailView.currentUrl
                SocialHelper.shareItemSheet(findActivity(), item, null, navFrom)
            } else {
                return@addMenuItemClickListener false
            }
            return@addMenuItemClickListener true
        }
        tintMenuIcons()
    }

    /**
     * The debug menu is added only when the section's ad hints resolve to an ad unit and the debug
     * preference is on. With no section, adUnit stays null and nothing happens.
     */
    fun updateDebugAdMenu(section: Section? = null) {
        var adUnit: String? = null
        section?.meta?.adHints?.let {
            adUnit = DfpAdHelper.findDfpAdUnit(it)?.unit_id
        }
        // Copies the lambda-assigned var into a val so it can be smart-cast and captured by the
        // click handler.
        val adUnitId = adUnit
        if (adUnitId != null && GlobalPrefs.getPrefs()
                .getBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", false)) {
            inflateMenu(R.menu.toolbar_dfp_debug_menu)
            addMenuItemClickListener { item: MenuItem ->
                if (item.itemId == R.id.dfp_debug_menu) {
                    // Mobile Ads is initialized right before the debug menu opens for that ad
                    // unit.
                    MobileAds.initialize(findActivity())
                    MobileAds.openDebugMenu(findActivity(), adUnitId)
                    return@addMenuItemClickListener true
                }
                false
            }
        }
    }

    /**
     * The divider is drawn after the children, so it appears on top of them along the bottom edge.
     * Scroll offsets keep it fixed to the visible area. With height 56, paddingBottom 0,
     * dividerHeight 1 and no scroll, it fills y 55 to 56, inset by dividerInset on each side.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (dividerEnabled) {
            val bottom = scrollY + height - paddingBottom - dividerHeight
            canvas.drawRect((scrollX + dividerInset).toFloat(), bottom.toFloat(), (width + scrollX - dividerInset).toFloat(), (bottom + dividerHeight).toFloat(), dividerPaint)
        }
    }

    private var sectionTitleView: TextView? = null

    /**
     * The join-group button is created once and then only shown or hidden. It sits at the end on
     * tablets and at the start otherwise.
     */
    fun showSectionTitle(section: Section, navFrom: String) {
        if (sectionTitleView == null) {
            sectionTitleView = JoinGroupButton(findActivity(), section, navFrom).button
            val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, (if (FlipboardManager.instance.isTabletDevice) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL)
            addView(sectionTitleView, params)
        }
        sectionTitleView?.visibility = View.VISIBLE
    }

    fun hideSectionTitle() {
        sectionTitleView?.visibility = View.GONE
    }

    /** Whether the toolbar is hidden, leaving the content the whole screen. */
    fun isFullscreen(): Boolean = visibility != View.VISIBLE

    /**
     * Throws unless flag 4 created a busy view and addOriginButton has not removed it.
     */
    val loadingIndicator: FLBusyView
        get() = if (!hasBusyView()) {
            throw RuntimeException("No FLBusyView in this FLToolbar")
        } else busyView!!

    /**
     * Looks up the child view with the reader-mode id. It is null while that item is not shown as
     * a view in the bar.
     */
    val readerModeIconView: View?
        get() = findViewById(R.id.reader_mode_icon)

    fun addMenuItem(menuItemId: Int, title: CharSequence): MenuItem {
        val item = menu.add(Menu.NONE, menuItemId, Menu.NONE, title)
        return item
    }

    fun addMenuItemClickListener(listener: OnMenuItemClickListener) {
        menuItemListeners.add(0, listener)
    }

    /**
     * Stops at the first handler returning true. If none do, it returns false.
     */
    private fun onMenuItemClick(item: MenuItem): Boolean {
        var handled = false
        for (listener in menuItemListeners) {
            handled = listener.onMenuItemClick(item)
            if (handled) {
                break
            }
        }
        return handled
    }

    /**
     * Turns off the auto-size that initViews set up, leaving the current text size fixed.
     */
    fun disableTitleAutoSize() {
        titleTextView?.let {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(it, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        }
    }

    /**
     * The view is inflated with this toolbar as parent for layout params, then added with shared
     * default params centered at full height.
     */
    fun setCustomTitleView(@LayoutRes layoutRes: Int) {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(layoutRes, this, false)
        addCustomView(view, defaultLayoutParams)
    }

    /**
     * The button is inserted at index 0, so it sits before the other children. It shares one click
     * listener with the navigation icon, so both open the origin section. The busy view is removed
     * here, so loadingIndicator throws afterwards.
     */
    fun addOriginButton(originSection: Section, from: String, sectionName: String?) {
        val buttonLayout = if (isInverted) R.layout.button_branded_no_bkgd_neg else R.layout.button_branded_no_bkgd
        val button = findActivity().layoutInflater.inflate(buttonLayout, this, false) as Button
        button.maxLines = 1
        // Auto-size keeps the single-line label between 11 and 14 dip in 1 dip steps.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(button, 11, 14, 1, TypedValue.COMPLEX_UNIT_DIP)
        button.text = sectionName ?: originSection.displayTitle
        button.setPadding(button.paddingLeft, 0, button.paddingRight, 0)
        addView(button, 0, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))
        val listener = View.OnClickListener { v -> onUpButtonClick(originSection, from, v) }
        button.setOnClickListener(listener)
        setNavigationOnClickListener(listener)
        if (hasBusyView()) {
            removeView(busyView)
            busyView = null
        }
    }

    /**
     * Opens the origin section, then finishes the current activity with the close animation.
     */
    private fun onUpButtonClick(originSection: Section, from: String, v: View?) {
        SectionLauncher.fromSection(originSection).open(context, from) { }
        findActivity().overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit)
        findActivity().finish()
    }

    private var personalizeButton: ImageView? = null

    /**
     * Has an effect only if initViews created the button (flag 8). The result of the customize
     * screen is passed on as changed when the followed topic section opens.
     */
    fun setupPersonalizeButton(section: Section) {
        val personalizeButton = this@FLToolbar.personalizeButton
        if (personalizeButton != null) {
            personalizeButton.setOnClickListener {
                BoardCustomizePresenter.show(personalizeButton.findActivity(), section, UsageEvent.MethodEventData.cover, "layout_nav_bar") { changed ->
                    FollowedTopicNavigator.openFollowedTopicSection(personalizeButton.findActivity(), section, "layout_nav_bar", changed)
                }
            }
            personalizeButton.visibility = View.VISIBLE
        }
    }

    fun hidePersonalizeButton() {
        personalizeButton?.visibility = View.GONE
    }

    fun getLikeIcon(service: ConfigService, isLiked: Boolean): Drawable {
        val iconColor = getLikeIconColor(isLiked)
        val drawableId = ServiceIcons.likeItemIcon(service, isLiked)

        // mutate gives this drawable its own state, so tinting it does not change other users of
        // the same resource.
        val icon = ResourcesCompat.getDrawable(resources, drawableId, null)!!.mutate()

        icon.tintDrawable(iconColor)

        return icon
    }

    fun setFollowButtonVisibility(visibility: Int) {
        followButton?.visibility = visibility
    }

    /**
     * Listeners from callers are dropped. External handlers must go through
     * addMenuItemClickListener.
     */
    override fun setOnMenuItemClickListener(listener: OnMenuItemClickListener) {
        // Disable internal click listener in favor of listener lists above
        if (listener === menuItemClickListener) {
            super.setOnMenuItemClickListener(listener)
        }
    }

    /**
     * Every inflated menu, including the debug menu, is tinted right away.
     */
    override fun inflateMenu(resId: Int) {
        super.inflateMenu(resId)
        tintMenuIcons()
    }

    /**
     * The title lives only in the title text view, so this is null when flag 1 was not set.
     */
    override fun getTitle(): CharSequence? {
        return titleTextView?.text
    }

    override fun setTitle(titleRes: Int) {
        setTitle(resources.getString(titleRes))
    }

    /**
     * Does nothing when no title text view exists.
     */
    override fun setTitle(title: CharSequence?) {
        this.titleTextView?.text = title
    }

    /**
     * Subtitles are not supported. The getter always returns null and the setters below do
     * nothing.
     */
    override fun getSubtitle(): CharSequence? {
        return null
    }

    override fun setSubtitle(subtitle: CharSequence) {

    }

    override fun setTitleTextAppearance(context: Context, resId: Int) {}
    override fun setSubtitleTextAppearance(context: Context, resId: Int) {}
    override fun setSubtitle(resId: Int) {}
    override fun setSubtitleTextColor(subTitleColor: Int) {}

    /**
     * Reapplies the inverted colors to the views initViews created. It also fills in the default
     * divider color when none was given.
     */
    private fun updateColors() {
        followButton?.setInverted(isInverted)
        val iconColor = context.getColorCompat(if (isInverted) R.color.toolbar_tint_color_inverted else R.color.toolbar_tint_color)
        titleTextView?.setTextColor(iconColor)
        personalizeButton?.setImageTintList(ColorStateList.valueOf(iconColor))

        if (dividerColor == -1
                ) {
            dividerColor = defaultDividerColor
        }
        if (dividerEnabled) {
            updateDividerPaint()
        }
    }

    /**
     * Each attribute falls back to the field's current value. The negativeTheme theme attribute
     * forces inverted mode whatever the inverted attribute says.
     */
    private fun readAttributes(attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, 0, 0)
        navigationEnabled = array.getBoolean(R.styleable.FLToolbar_navigation_enabled, navigationEnabled)
        upTextEnabled = array.getBoolean(R.styleable.FLToolbar_use_default_navigation_text, upTextEnabled)
        val useNegativeTheme = context.getThemeBoolean(R.attr.negativeTheme, false) || array.getBoolean(R.styleable.FLToolbar_inverted, isInverted)
        isInverted = useNegativeTheme
        accentIcons = array.getBoolean(R.styleable.FLToolbar_accent_icons, accentIcons)
        title = array.getString(R.styleable.FLToolbar_android_title) ?: title
        visibilityFlags = array.getInt(R.styleable.FLToolbar_visibility_flags, visibilityFlags)
        // Setting this triggers updateDividerPaint before dividerColor is read on the next line.
        // updateColors repaints later with the final color.
        dividerEnabled = array.getBoolean(R.styleable.FLToolbar_divider_enabled, dividerEnabled)
        dividerColor = array.getColor(R.styleable.FLToolbar_divider_color, dividerColor)
        dividerInset = array.getDimensionPixelSize(R.styleable.FLToolbar_divider_inset, dividerInset)
        titleStyleRes = array.getResourceId(R.styleable.FLToolbar_titleTextAppearance, -1)
        array.recycle()
    }

    /**
     * This block comes after every property, so all initializers have run before readAttributes
     * writes the fields. If it moved above them, their initial values would overwrite the
     * attributes.
     */
    init {
        readAttributes(attrs)
        setupToolbar()
    }

    companion object {
        /**
         * A single shared params instance, used by setCustomTitleView for every toolbar.
         */
        private val defaultLayoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        private val likeItemId = R.id.like_item
        private val replyItemId = R.id.reply_item
        private val shareItemId = R.id.share_item
        private val shareLinkItemId = R.id.share_link_item
        private val authorItemId = R.id.view_author_item
        private val readerModeItemId = R.id.reader_mode_icon
        @JvmField
        val openItemId = R.id.open_item
        /** Id of the menu item that saves the shown image. */
        @JvmField
        val SAVE_IMAGE_ID = View.generateViewId()
        private val viewOnWebItemId = R.id.view_on_web_item
        private val muteItemId = R.id.mute_item
        private val hideItemId = R.id.hide_item
        private val markUnreadItemId = R.id.mark_unread_item

        val likeId: Int
            get() = likeItemId

        /**
         * Accent icons win over inverted. For example, both flags set give the accent-icons style.
         * Neither set gives the plain light theme.
         */
        private fun wrapWithTheme(context: Context, attrs: AttributeSet, defStyleAttr: Int): Context {
            val array = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, defStyleAttr, 0)
            val invertedColor = array.getBoolean(R.styleable.FLToolbar_inverted, false)
            val useAccentIcons = array.getBoolean(R.styleable.FLToolbar_accent_icons, false)
            array.recycle()

            val style = when {
                useAccentIcons -> R.style.Flap_LightTheme_ActionBar_AccentIcons
                invertedColor -> R.style.Flap_LightTheme_ActionBar_Negative
                else -> R.style.Flap_LightTheme
            }
            return ContextThemeWrapper(context, style)
        }

    }
}
