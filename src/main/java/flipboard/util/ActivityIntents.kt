/*
 * Builds intents for the app's screens and starts them. Most public methods are thin forwards onto
 * a few builders: the tablet or phone home activity, GenericFragmentActivity with a numeric screen
 * type, createItemIntent for DetailActivity, and createCommentsIntent. Tablet or phone is read
 * from FlipboardManager on each call. The extras go under string keys such as "sid" and
 * "flipboard_nav_from", and the receiving activities read those same keys.
 */
package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.AccountLoginActivity
import flipboard.activities.CommentsActivity
import flipboard.activities.DetailActivity
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.FlipComposeActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.GenericFragmentActivity
import flipboard.activities.VideoActivity
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.SectionLauncher
import flipboard.home.RaldaTecActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.service.FeedItemCache
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Builds and starts the intents that open the app's activities. */
object ActivityIntents {

    /**
     * Each value goes as the type argument of GenericFragmentActivity.createIntent.
     * openFindFriends uses 5, openMagazines 10, openContributors 16 and openUrl 27.
     */
    private const val TYPE_FIND_FRIENDS = 5
    private const val TYPE_MAGAZINE_GRID = 10
    private const val TYPE_CONTRIBUTORS = 16
    private const val TYPE_WEB_VIEW = 27
    private const val ABOUT_URL = "https://links.example/about-android"

    /**
     * A getter, so the tablet flag is read again on every access and is never cached.
     */
    private val isTablet: Boolean
        get() = FlipboardManager.getInstance().isTablet

    @JvmStatic
    fun createLaunchIntent(context: Context, navFrom: String): Intent =
        Intent(context, FirstLaunchCoverActivity::class.java).putExtra("flipboard_nav_from", navFrom)

    /**
     * NEW_TASK plus CLEAR_TASK starts the cover as the root of a new task and removes the
     * activities already in that task.
     */
    @JvmStatic
    fun createFirstLaunchIntent(context: Context, navFrom: String): Intent =
        createLaunchIntent(context, navFrom).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

    /**
     * On tablets the home intent ignores navFrom. Only the phone carousel receives it.
     */
    @JvmStatic
    fun createMainIntent(context: Context, navFrom: String): Intent =
        if (isTablet) RaldaTecActivity.buildIntent(context) else HomeCarouselActivity.buildIntent(context, navFrom)

    @JvmStatic
    fun openMain(context: Context, navFrom: String) {
        context.startActivity(createMainIntent(context, navFrom))
    }

    /**
     * Does nothing but finish the given activity, and only when it is not already finishing.
     */
    @JvmStatic
    fun continueLaunch(activity: Activity, navFrom: String) {
        if (!activity.isFinishing) {
            activity.finish()
        }
    }

    @JvmStatic
    fun openHomeFeed(context: Context, navFrom: String) {
        // Tablets open the tiles page. Phones open the carousel at its first-page target.
        val intent = if (isTablet) {
            RaldaTecActivity.buildIntent(context, RaldaTecActivity.Action.OPEN_TILES_PAGE)
        } else {
            HomeCarouselActivity.buildIntent(context, navFrom, HomeCarouselActivity.Action.FirstPageTarget())
        }
        context.startActivity(intent)
    }

    /**
     * openToc and openBoards both end in openHomeFeed, so all three open the same screen.
     */
    @JvmStatic
    fun openToc(activity: Activity, navFrom: String) {
        openHomeFeed(activity, navFrom)
    }

    @JvmStatic
    fun openBoards(activity: Activity, navFrom: String) {
        openToc(activity, navFrom)
    }

    /**
     * Like openHomeFeed, but targets the explore or content guide page.
     */
    @JvmStatic
    fun openContentGuide(activity: Activity, navFrom: String) {
        val intent = if (isTablet) {
            RaldaTecActivity.buildIntent(activity, RaldaTecActivity.Action.OPEN_EXPLORE)
        } else {
            HomeCarouselActivity.buildIntent(activity, navFrom, HomeCarouselActivity.Action.ContentGuideTarget())
        }
        activity.startActivity(intent)
    }

    /**
     * Passes true as the second createIntent argument, where launch and openSignUp pass false;
     * what that flag means is decided inside AccountLoginActivity.
     */
    @JvmStatic
    fun startFlipboardLogin(activity: Activity, navFrom: String) {
        activity.startActivity(AccountLoginActivity.createIntent(activity, true, false, navFrom))
    }

    @JvmStatic
    fun launch(activity: FlipboardActivity, navFrom: String) {
        activity.startActivity(AccountLoginActivity.createIntent(activity, false, false, navFrom))
    }

    @JvmStatic
    fun openSignUp(context: Context, navFrom: String) {
        context.startActivity(AccountLoginActivity.createIntent(context, false, false, navFrom))
    }

    @JvmStatic
    fun openSectionByRemoteId(context: Context, remoteId: String, navFrom: String) {
        SectionLauncher.fromSectionWithUsage(remoteId).open(context, navFrom)
    }

    @JvmStatic
    fun openMagazine(context: Context, magazine: Magazine, navFrom: String) {
        SectionLauncher.fromSectionWithUsage(
            magazine.remoteid,
            magazine.feedType,
            magazine.title,
            magazine.service,
            magazine.imageURL,
        ).open(context, navFrom)
    }

    /**
     * A null uid opens nothing. The slash inside the id is pre-escaped as %2F; for example, uid
     * "42" gives "flipboard/user%2F42".
     */
    @JvmStatic
    fun openProfile(context: Context, uid: String?, navFrom: String) {
        uid ?: return
        openSectionByRemoteId(context, "flipboard/user%2F$uid", navFrom)
    }

    /**
     * For example, uid "42" gives "flipboard/list%2Flikes%2F42". A null uid returns silently.
     */
    @JvmStatic
    fun openLikes(context: Context, uid: String?, navFrom: String) {
        uid ?: return
        openSectionByRemoteId(context, "flipboard/list%2Flikes%2F$uid", navFrom)
    }

    /**
     * Same pattern as openLikes, under the favorites list.
     */
    @JvmStatic
    fun openFavorites(context: Context, userId: String?, navFrom: String) {
        userId ?: return
        openSectionByRemoteId(context, "flipboard/list%2Ffavorites%2F$userId", navFrom)
    }

    /**
     * The section's remoteId goes under extra_section_id, the key openContributors also uses.
     */
    @JvmStatic
    fun openMagazines(context: Context, section: Section, navFrom: String) {
        val intent = GenericFragmentActivity.createIntent(context, context.getString(R.string.magazines), TYPE_MAGAZINE_GRID, navFrom)
        intent.putExtra("extra_section_id", section.remoteId)
        context.startActivity(intent)
    }

    @JvmStatic
    fun openContributors(context: Context, remoteId: String, navFrom: String) {
        val intent = GenericFragmentActivity.createIntent(context, context.getString(R.string.contributors_title), TYPE_CONTRIBUTORS, navFrom)
        intent.putExtra("extra_section_id", remoteId)
        context.startActivity(intent)
    }

    /**
     * Only forwards to openContributors.
     */
    @JvmStatic
    fun showMagazineContributors(context: Context, remoteId: String, navFrom: String) {
        openContributors(context, remoteId, navFrom)
    }

    /**
     * The title is null here. A null uid is still put as the extra, unlike openProfile, which
     * returns early.
     */
    @JvmStatic
    fun openFindFriends(context: Context, uid: String?, navFrom: String) {
        val intent = GenericFragmentActivity.createIntent(context, null, TYPE_FIND_FRIENDS, navFrom)
        intent.putExtra("extra_user_id", uid)
        context.startActivity(intent)
    }

    @JvmStatic
    fun openFriendFinder(context: Context, uid: String?, navFrom: String) {
        openFindFriends(context, uid, navFrom)
    }

    /**
     * A null url returns without starting anything, while a null title is passed on. launchUrl,
     * openWebPage, openLink and openServiceAccount all forward here unchanged.
     */
    @JvmStatic
    fun openUrl(context: Context, title: String?, url: String?, navFrom: String) {
        url ?: return
        val intent = GenericFragmentActivity.createIntent(context, title, TYPE_WEB_VIEW, navFrom)
        intent.putExtra("extra_url", url)
        context.startActivity(intent)
    }

    @JvmStatic
    fun launchUrl(context: Context, title: String?, url: String?, navFrom: String) {
        openUrl(context, title, url, navFrom)
    }

    @JvmStatic
    fun openWebPage(context: Context, title: String?, url: String?, navFrom: String) {
        openUrl(context, title, url, navFrom)
    }

    @JvmStatic
    fun openLink(context: Context, linkText: String?, url: String?, navFrom: String) {
        openUrl(context, linkText, url, navFrom)
    }

    @JvmStatic
    fun openServiceAccount(context: Context, title: String?, url: String?, navFrom: String) {
        openUrl(context, title, url, navFrom)
    }

    /**
     * Uses the fixed ABOUT_URL with the settings_about string as the title.
     */
    @JvmStatic
    fun openAboutPage(context: Context, navFrom: String) {
        openUrl(context, context.getString(R.string.settings_about), ABOUT_URL, navFrom)
    }

    /**
     * The nav source is always "advertisement". sid is null when there is no source section, and
     * the two ad extras are added only when an ad is given.
     */
    @JvmStatic
    fun openFallback(activity: Activity, redirectUrl: String, ad: Ad?, sourceSection: Section?) {
        val intent = Intent(activity, DetailActivity::class.java)
        intent.putExtra("detail_open_url", redirectUrl)
        intent.putExtra("sid", sourceSection?.remoteId)
        intent.putExtra("flipboard_nav_from", "advertisement")
        if (ad != null) {
            intent.putExtra("extra_referring_ad_id", ad.ad_id)
            intent.putExtra("extra_referring_ad_type", ad.ad_type)
        }
        activity.startActivity(intent)
    }

    @JvmStatic
    @JvmOverloads
    fun createItemIntent(
        context: Context,
        itemId: String?,
        sectionId: String?,
        showComments: Boolean,
        navFrom: String,
        openSocialCard: Boolean = false,
        filter: UsageEvent.Filter? = null,
    ): Intent {
        val intent = Intent(context, DetailActivity::class.java)
        intent.putExtra("sid", sectionId)
        intent.putExtra("extra_current_item", itemId)
        intent.putExtra("flipboard_nav_from", navFrom)
        // Either flag opens the social card; for example, showComments=false with
        // openSocialCard=true still stores true.
        intent.putExtra("extra_open_social_card", showComments || openSocialCard)
        // The filter extra is absent rather than null when no filter is given.
        if (filter != null) {
            intent.putExtra("flipboard_filter", filter)
        }
        return intent
    }

    @JvmStatic
    fun buildItemIntent(context: Context, itemId: String?, sectionId: String?, showComments: Boolean, navFrom: String): Intent =
        createItemIntent(context, itemId, sectionId, showComments, navFrom)

    @JvmStatic
    fun createDetailIntent(context: Context, itemId: String?, sectionId: String?, showComments: Boolean, navFrom: String): Intent =
        createItemIntent(context, itemId, sectionId, showComments, navFrom)

    @JvmStatic
    fun createGalleryIntent(context: Context, itemId: String?, sectionId: String?, showComments: Boolean, navFrom: String): Intent =
        createItemIntent(context, itemId, sectionId, showComments, navFrom)

    /**
     * True only when all three hold: the activity is not finishing, the item's sourceURL is null
     * or empty, and the item has social context. An item with sourceURL "a" gives false.
     */
    @JvmStatic
    fun shouldShowComments(activity: Activity, item: FeedItem): Boolean =
        !activity.isFinishing && item.sourceURL.isNullOrEmpty() && item.hasSocialContext()

    @JvmStatic
    fun startItemActivity(activity: Activity, item: FeedItem, section: Section, intent: Intent, requestCode: Int) {
        // The item is cached under its section before the activity is started, so the cache
        // already holds it when the new activity begins.
        FeedItemCache.cacheItem(section, item)
        activity.startActivityForResult(intent, requestCode)
    }

    @JvmStatic
    fun startItemActivityWithOptions(activity: Activity, item: FeedItem, section: Section, intent: Intent, requestCode: Int, options: Bundle?) {
        FeedItemCache.cacheItem(section, item)
        activity.startActivityForResult(intent, requestCode, options)
    }

    /**
     * A null context is a no-op. Video items go to VideoActivity with videoUrl, or sourceURL when
     * videoUrl is null. Other items get the detail intent without comments.
     */
    @JvmStatic
    fun openItem(context: Context?, item: FeedItem, navFrom: String) {
        context ?: return
        val intent = if (item.isVideo) {
            Intent(context, VideoActivity::class.java)
                .putExtra("video_url", item.videoUrl ?: item.sourceURL)
                .putExtra("feed_item_id", item.id)
                .putExtra("extra_section_id", item.sectionID)
                .putExtra("flipboard_nav_from", navFrom)
        } else {
            createItemIntent(context, item.id, item.sectionID, false, navFrom)
        }
        context.startActivity(intent)
    }

    /**
     * A null item starts nothing. With a section, CommentsActivity.newIntent takes showKeyboard
     * itself. Without one, the plain comments intent gets "show_keyboard" added by hand.
     * show_preview and from_user are added in both cases.
     */
    @JvmStatic
    fun startItem(
        activity: Activity,
        section: Section?,
        item: FeedItem?,
        navFrom: String,
        showKeyboard: Boolean,
        showPreview: Boolean,
        fromUser: String?,
    ) {
        item ?: return
        val intent = if (section != null) {
            CommentsActivity.newIntent(activity, section, item, navFrom, showKeyboard)
        } else {
            createCommentsIntent(activity, item, navFrom).putExtra("show_keyboard", showKeyboard)
        }
        intent.putExtra("show_preview", showPreview)
        intent.putExtra("from_user", fromUser)
        activity.startActivity(intent)
    }

    @JvmStatic
    fun openItemComments(activity: Activity, item: FeedItem?, navFrom: String) {
        item ?: return
        activity.startActivity(createCommentsIntent(activity, item, navFrom))
    }

    /**
     * Identifies the item by its sectionID and idString, not by a Section object.
     */
    private fun createCommentsIntent(context: Context, item: FeedItem, navFrom: String): Intent =
        Intent(context, CommentsActivity::class.java)
            .putExtra("sid", item.sectionID)
            .putExtra("item_id_string", item.idString)
            .putExtra("flipboard_nav_from", navFrom)

    /**
     * Only remoteId goes into the compose intent, and the result comes back through the callback
     * passed to startActivityForResultWithCallback.
     */
    @JvmStatic
    fun startForResult(
        activity: FlipboardActivity,
        profileSectionLink: FeedSectionLink?,
        remoteId: String,
        requestCode: Int,
        callback: FlipboardActivity.ActivityResultCallback,
    ) {
        val intent = Intent(activity, FlipComposeActivity::class.java)
        intent.putExtra("remoteId", remoteId)
        activity.startActivityForResultWithCallback(intent, requestCode, callback)
    }
}
