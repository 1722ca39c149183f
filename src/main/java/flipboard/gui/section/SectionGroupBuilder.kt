/*
 * Lays out a section's feed items as page Groups by picking a page template for each page.
 * buildPage takes the remaining items and chooses one of four routes: a template forced from the
 * debug chooser dialog, the fallback template for numbered sections, a one-item page for a leading
 * album or section cover, or the best-scoring template from chooseTemplateGroup. It returns the
 * Group together with the items it consumed so the caller can drop them. splitFranchise calls
 * buildPage, or uses a fixed template for some render hints, until a franchise's children are all
 * placed. Any pagebox list passed in loses the pageboxes that get used.
 */
package flipboard.gui.section

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import app.android.util.BottomSheetUtil as AndroidUtil
import flipboard.gui.ViewBindings
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.ActivityUtil
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlin.math.ceil
import kotlin.math.min
import app.ads2.CrashReporter
import app.ads2.FlipLog
import app.ads2.setUpperTitle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import app.res3.Bools
import app.res3.Dimens

/**
 A singleton object that encapsulates the calculation required by Group.
 This class creates the new groups by selecting a new template from available templates.
 */
object SectionGroupBuilder {
    private val log = FlipLog.create("templates")

    /**
     * Set only by showTemplateChooser. While it is non-null and there are at least its
     * numberOfItems items, buildPage uses it for every page.
     */
    var forcedTemplate: SectionPageTemplate? = null
        private set

    /**
     * backupTemplate serves as the ad page, the one-item page for albums and covers, and the
     * last-resort page.
     */
    private val adTemplate: SectionPageTemplate = SectionPageTemplates.backupTemplate
    val fallbackTemplate: SectionPageTemplate

    /**
     * Section header height, subtracted from the page height in buildPage.
     */
    private val headerHeight: Int by ViewBindings.bindDimen(FlipboardManager.instance.resources, Dimens.sectionHeaderHeight)

    /**
     * Fixed once at init. Tablets get mostEmailed or doubleTeam, depending on a boolean resource;
     * phones reuse adTemplate.
     */
    init {
        fallbackTemplate = if (FlipboardManager.instance.isTabletDevice) {
            if (FlipboardManager.instance.resources.getBoolean(Bools.useMostEmailedTemplate)) {
                SectionPageTemplates.mostEmailedTemplate
            } else {
                SectionPageTemplates.doubleTeamTemplate
            }
        } else {
            adTemplate
        }
    }

    /**
     * The synthetic image FeedItem is only a placeholder so the ad page has an item carrying the
     * section's service name.
     */
    @JvmStatic
    fun createAdGroup(section: Section, ad: AdManager.AdHolder): Group {
        val item = FeedItem()
        item.type = "image"
        item.service = section.serviceName
        return Group(section, adTemplate, item, ad)
    }

    @JvmStatic
    fun createItemGroup(section: Section, adItem: FeedItem): Group {
        // Puts the given item alone on adTemplate as a REGULAR page.
        return Group(section, adTemplate, adItem, Group.PageType.REGULAR)
    }

    /**
     * Returns the highest-scoring Group over the allowed templates, or null when no template fits
     * the items. Each candidate starts with the score its Group computed. It then loses points for
     * sharing types with recent pages and, when lookAhead > 0, gains the score of the best page
     * that could follow it. The first qualifying inline pagebox is offered to every candidate and
     * is removed from pageboxes. An edu-module pagebox becomes its own page immediately.
     */
    private fun chooseTemplateGroup(
            section: Section,
            items: List<FeedItem>,
            precedingGroups: List<Group>,
            pageboxes: MutableList<SidebarGroup> /*modified inside*/,
            width: Int,
            height: Int,
            portrait: Boolean,
            lookAhead: Int,
            preserveItemOrderStrictly: Boolean
    ): Group? {
        // Logs the look-ahead depth before each recursive call.
        fun lc() {
            log.d { "Looking ahead $lookAhead pages" }
        }


        val filtered = filterTemplates(section, precedingGroups)
        // Zero-based index of the page being built.
        val pageNumber = precedingGroups.size

        // Find the first appropriate pagebox, if any
        var pagebox: SidebarGroup? = null
        var isEduModule = false
        // Only the first qualifying pagebox is taken. isEduModule is reset for each eligible
        // candidate, so once pagebox is set, the flag describes that pagebox.
        for (candidate in pageboxes) {
            if (pagebox != null) {
                break
            }
            val hint = candidate.pageboxHints
            // A pagebox qualifies once its pageIndex is at or before this page and it is shown
            // inline. It is taken only if it has items or is an edu module.
            if (hint != null && hint.pageIndex <= pageNumber && candidate.showInline) {
                isEduModule = SidebarGroup.RenderHints.EDU_MODULES.contains(hint.type)
                if (candidate.hasItems() || isEduModule) {
                    pagebox = candidate
                }
            }
        }
        // If this is an edu pagebox, build an edu page from it
        if (pagebox != null && isEduModule) {
            // Removing it here keeps the edu pagebox from being offered to later pages.
            return Group(section, pagebox).also { pageboxes.remove(pagebox) }
        }

        // Penalty for repeating a template type on recent pages
        val NG_COST: IntArray = if (FlipboardManager.instance.isTabletDevice) {
            intArrayOf(500, 100, 120, 400, 10)
        } else {
            intArrayOf(50, 15, 5, 5)
        }

        // Compute score for each template
        var bestGroup: Group? = null
        for (t in filtered) {
            // A template that needs more items than remain can't be filled.
            if (t.numberOfItems > items.size) {
                log.d { "Can't try ${t.name}, not enough items" }
                continue
            }
            val maxFrequency = t.maxFrequency

            if (maxFrequency > 0) {
                // Example: maxFrequency 0.25 gives skipCount 4. With 10 preceding pages, start is
                // 4 and end is 6, so pages 9, 8 and 7 are checked, and the template is skipped if
                // any of them used it. A maxFrequency of 1 or more gives skipCount 1, and the
                // range is empty. With few pages, start is capped at size-1, which shrinks the
                // window.
                val skipCount = ceil((1.0f / maxFrequency).toDouble()).toInt()

                val start = min(skipCount, precedingGroups.size - 1)
                val end = precedingGroups.size - start

                val hasOverusedType = (precedingGroups.size - 1 downTo end + 1).any {
                    // Templates are compared by identity, not by name.
                    precedingGroups[it].template === t
                }
                if (hasOverusedType) {
                    log.d { "Can't try ${t.name}, it was excluded because it was overused" }
                    continue
                }
            }
            // Each candidate gets its own Group, built from all remaining items and the shared
            // pagebox.
            val pg = Group(section, t, items, pagebox, portrait, width, height, preserveItemOrderStrictly)
            log.d { "Trying ${t.name} with ${items.size} items left. Initial score is ${pg.score}" }

            // Walk back from the most recent page
            for (index in precedingGroups.size - 1 downTo 0) {
                val group = precedingGroups[index]
                val j = precedingGroups.size - index

                if (j == NG_COST.size) break

                val types = t.types
                types.forEach { type ->
                    group.template.types.forEach { existingType ->
                        if (type == existingType) {
                            // Every matching type pair subtracts the cost split by the candidate's
                            // type count, using integer division. Example on a phone: a 2-type
                            // template that shares one type with the previous page loses 50 / 2 =
                            // 25.
                            pg.score -= NG_COST[j-1] / types.size // The more types the Group has, the easier it is to make it unique
                        }
                    }
                }
            }

            // buildPage passes 1, so one following page is tried. The recursive call passes 0 and
            // looks no further.
            if (lookAhead > 0) {
                log.d { "Score for ${t.name} without looking ahead: ${pg.score}" }
                // Working on copies keeps the trial page from changing the caller's items, groups
                // or pageboxes. The pagebox this candidate used is dropped from the copy, so the
                // next page can't take it again.
                val newItems = ArrayList<FeedItem>(items)
                newItems.removeAll(pg.items)
                val lookAheadGroups = ArrayList<Group>(precedingGroups.size + 1)
                lookAheadGroups.addAll(precedingGroups)
                lookAheadGroups.add(pg)
                val lookAheadPageboxes = ArrayList<SidebarGroup>(pageboxes)
                pg.pagebox?.let {
                    lookAheadPageboxes.remove(it)
                }
                lc()
                val subGroup = chooseTemplateGroup(section, newItems, lookAheadGroups, lookAheadPageboxes,
                        width, height, portrait, lookAhead - 1, preserveItemOrderStrictly)
                if (subGroup != null) {
                    pg.score += subGroup.score
                    log.d { "Score for ${t.name} after looking ahead: ${pg.score}" }
                } else {
                    log.d { "Nothing to look ahead to for ${t.name}" }
                }
            }

            // Only a strictly higher score replaces the best, so on a tie the earlier template in
            // filter order wins.
            if (bestGroup == null || bestGroup.score < pg.score) {
                bestGroup = pg
            }
        }

        // The found pagebox leaves the caller's list even when no group was chosen.
        if (pagebox != null) {
            pageboxes.remove(pagebox)
        }

        // Winner!
        return bestGroup
    }

    /**
     * Builds the next page Group from the available items.
     *
     * @param precedingGroups the list of Group that precede the group to be computed
     * @param pageboxes  A list of pageboxes
     * @return the Group and the items it consumed
     */
    @JvmStatic
    fun buildPage(
            section: Section,
            items: List<FeedItem>,
            precedingGroups: List<Group>,
            pageboxes: MutableList<SidebarGroup> /* modified inside */,
            width: Int,
            height: Int,
            preserveItemOrderStrictly: Boolean
    ): Pair<Group?, List<FeedItem>> {
        // With no items there is no page to build: returns null and an empty consumed list.
        if (items.isEmpty()) {
            // Report when items exist but none are brand safe.
            if (items.isNotEmpty()) {
                val message = "There are ${items.size} non-brand safe items. " +
                        "Section EOF: ${section.isFetched()}. There are ${precedingGroups.size} pages."
                CrashReporter.recordException(IllegalStateException("Brand safety checks caused potential section loading issue"), message)
            }
            return Pair(null, emptyList())
        }

        // Templates are laid out in the height left below the section header.
        val adjustedHeight = height - headerHeight
        val isPortraitLayout = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        // Copied to a local so the check and the use see the same value.
        val forced = forcedTemplate

        // A forced template returns at once, skipping display numbering and the debug log.
        var pg: Group? = if (forced != null && forced.numberOfItems <= items.size) {
            val g = Group(section, forced, items, null, isPortraitLayout, width, adjustedHeight, preserveItemOrderStrictly)
            return Pair(g, collectItems(g))
        } else if (section.meta.numbered) {
            Group(section, fallbackTemplate, items, null, isPortraitLayout, width, adjustedHeight, preserveItemOrderStrictly)
        } else {
            // Albums and section covers get a page of their own
            val firstItem = items[0]
            val isPowerup = firstItem.isSectionCover
            val f1: Group?
            if (firstItem.isAlbum || isPowerup) {
                f1 = Group(section, adTemplate, firstItem, Group.PageType.REGULAR)
            } else {
                f1 = null
            }
            // Otherwise, select based on items in the group
            f1 ?: chooseTemplateGroup(section, items, precedingGroups, pageboxes, width, adjustedHeight, isPortraitLayout, 1, preserveItemOrderStrictly)
        }

        if (pg != null) {
            // foldRight walks the pages from last to first. The first page with a positive
            // firstItemDisplayNumber gives its number plus its item count minus 1, and that value
            // is then carried unchanged. Example: a previous page numbered 5 with 3 items gives 7,
            // so this page starts at 8. With no numbered page, it starts at 1.
            pg.firstItemDisplayNumber = 1 + precedingGroups.foldRight(0) { precedingGroup, acc ->
                if (acc > 0) acc else {
                    if (precedingGroup.firstItemDisplayNumber > 0) {
                        precedingGroup.firstItemDisplayNumber +
                                (if (precedingGroup.items.size > 0)
                                    precedingGroup.items.size - 1
                                else
                                    0)
                    } else {
                        0
                    }
                }
            }
        }

        // Last resort: the first item alone on adTemplate.
        if (pg == null) {
            // unlikely
            pg = Group(section, adTemplate, items[0], Group.PageType.REGULAR)
        }

        val consumed = collectItems(pg)

        // Debug only. Each item is rescored against the screen size and its template area, and the
        // breakdown is logged. This expects at least as many areas as items.
        if (log.enabled) {
            val width_ = AndroidUtil.getScreenWidth()
            val height_ = AndroidUtil.getScreenHeight()
            val layouts = pg.template.getAreas(isPortraitLayout)
            log.d { "template: ${pg.template.name} - ${pg.template.description}" }
            for (i in 0..pg.items.size - 1) {
                val sb = StringBuilder()
                val item = pg.items[i]

                val score = Group.scoreItem(width_, height_, layouts[i], section, item, isPortraitLayout, sb)
                log.d { "item score: ${item.hashCode()}, $score, ${item.type}, ${item.id}, ${item.title}, $sb" }
            }
            log.d { "group score: ${pg.score}" }
        }
        return Pair(pg, consumed)
    }

    /**
     * @param group the built page
     * @return the items on the Group, with list items replaced by their referred-by items
     */
    @JvmStatic
    private fun collectItems(group: Group): List<FeedItem> {
        // A list item counts through its referredByItems, which may be null and then add nothing;
        // any other item counts as itself. The result is what buildPage reports as consumed.
        val consumed = ArrayList<FeedItem>()
        for (item in group.items) {
            if (item.isType("list")) {
                item.referredByItems?.let {
                    consumed.addAll(it)
                }
            } else {
                consumed.add(item)
            }
        }

        return consumed
    }

    /**
     * Splits a franchise item into page-sized groups of items.
     *
     * @param section             the containing section
     * @param franchiseItem       the item representing a franchise
     * @param precedingGroups the pages preceding the franchise
     * @param width Page width
     * @param height Page height
     */
    @JvmStatic
    fun splitFranchise(
            section: Section,
            franchiseItem: FeedItem,
            precedingGroups: List<Group>,
            width: Int,
            height: Int
    ): List<Group> {
        val groups = ArrayList<Group>()

        // Copy the franchise's items, leaving out the ones the section filters
        val originalItems = franchiseItem.items
        // Hidden items are left out, but every child, hidden or not, gets parentGroup set to the
        // franchise.
        val items = ArrayList<FeedItem>(originalItems?.size ?: 0)
        if (originalItems != null) {
            for (item in originalItems) {
                if (!section.isItemHidden(item)) {
                    // Liked activity items in the owner's profile are replaced by their target item when there is one
                    if ("likes" == franchiseItem.groupType &&
                            item.isActivityItem &&
                            section.isFlipboardProfile &&
                            section.isOwnedBy(item.userid)) {
                        // If there is no target item, the activity item itself is kept.
                        val groupChild = ActivityUtil.getTargetItem(item)
                        items.add(groupChild ?: item)
                    } else {
                        items.add(item)
                    }
                }
                item.parentGroup = franchiseItem
            }
        }

        var pageNum = 0
        // Each pass builds at most one page and removes the items it used. The three layout-hint
        // routes clear the list, which ends the loop after that page.
        while (items.isNotEmpty()) {
            val groupRenderHints = franchiseItem.groupRenderHints
            // equalStack maps to partyOfThree only when every remaining item is a video and there
            // are enough of them for the template.
            val isPartyOfThree = groupRenderHints?.preferredLayoutStyle == "equalStack" &&
                    items.all { it.isVideo } &&
                    items.size >= SectionPageTemplates.partyOfThreeTemplate.numberOfItems

            val groupHints4 = franchiseItem.groupRenderHints
            val isThreeUpCover = groupHints4?.preferredLayoutStyle == "threeUpCover" &&
                    items.size >= SectionPageTemplates.homeFeedCoverSideBySideTemplate.numberOfItems

            val groupHints3 = franchiseItem.groupRenderHints
            val isPillars = groupHints3?.preferredLayoutStyle == "fourUpGrid" &&
                    items.size >= SectionPageTemplates.pillarsTemplate.numberOfItems

            val pg: Group?
            if (isPartyOfThree) { // Find a template for the particular item type
                // The fixed layouts always pass portrait true and strict item order.
                pg = Group(section,
                        SectionPageTemplates.partyOfThreeTemplate,
                        items,
                        null,
                        true,
                        width,
                        height,
                        true)
                items.clear()
            } else if (isThreeUpCover) {
                pg = Group(section,
                        SectionPageTemplates.homeFeedCoverSideBySideTemplate,
                        items,
                        null,
                        true,
                        width,
                        height,
                        true)
                items.clear()
            } else if (isPillars) {
                pg = Group(section,
                        SectionPageTemplates.pillarsTemplate,
                        items,
                        null, true,
                        width,
                        height,
                        true)
                items.clear()
            } else {
                // Other franchises go through the normal page builder, with strict order and a
                // fresh empty pagebox list, so the section's pageboxes are never placed inside a
                // franchise.
                val result = buildPage(
                        section, items, precedingGroups, ArrayList(), width, height, true)
                pg = result.first
                val itemsConsumedOnPage = result.second
                items.removeAll(itemsConsumedOnPage)
            }

            if (pg != null) {

                val franchiseGroupItem = FranchiseGroupItem(franchiseItem)
                franchiseGroupItem.title = franchiseItem.title

                // Pull the detail section from the original group
                val detailSectionLink = franchiseItem.detailSectionLink
                if (detailSectionLink != null) {
                    franchiseGroupItem.remoteId = detailSectionLink.remoteid
                    franchiseGroupItem.footerTitle = detailSectionLink.title
                }
                // Zero-based page index within the franchise, counted only for groups actually
                // made.
                franchiseGroupItem.pageInFranchise = pageNum
                pageNum++
                pg.franchiseMeta = franchiseGroupItem
                val adHolder = franchiseItem.adHolder
                // Attaches the franchise ad's verification scripts; this is null when there is no
                // ad.
                pg.openMeasurementVerification = adHolder?.ad?.vendor_verification_scripts

                groups.add(pg)
            }
        }

        // The page total is only known after the loop, so it is filled in on a second pass.
        for (pg in groups) {
            val franchiseGroupItem = pg.franchiseMeta ?: continue
            franchiseGroupItem.totalPagesInFranchise = groups.size
        }
        return groups
    }

    fun createLoadingGroup(): Group {
        return Group(Group.PageType.LOADING)
    }

    fun createNoContentGroup(): Group {
        return Group(Group.PageType.NO_CONTENT)
    }

    /** The placeholder page shown before a section's first items arrive. */
    fun createCoverGroup(): Group = createLoadingGroup()

    /** The page shown after a section's last items. */
    fun createEndGroup(): Group = createNoContentGroup()

    /** The template numbered sections are laid out with. */
    fun numberedTemplate(): SectionPageTemplate = fallbackTemplate

    fun buildGroup(section: Section, items: List<FeedItem>, precedingGroups: List<Group>, pageboxes: MutableList<SidebarGroup>,
                   width: Int, height: Int, preserveItemOrderStrictly: Boolean): Pair<Group?, List<FeedItem>> =
        buildPage(section, items, precedingGroups, pageboxes, width, height, preserveItemOrderStrictly)

    fun expandGroupItem(section: Section, item: FeedItem, precedingGroups: List<Group>, width: Int, height: Int): List<Group> =
        splitFranchise(section, item, precedingGroups, width, height)

    /**
     * @return the templates that may be used for the next page
     */
    private fun filterTemplates(
            section: Section, precedingGroups: List<Group>): List<SectionPageTemplate> {
        // On the first page, only templates allowed as a first page remain, judged by whether the
        // service is nytimes or ft. On tablets, those two services also lose the ad template.
        val isNYT: Boolean = section.contentService2 == "nytimes"
        val isFT = section.contentService2 == "ft"

        val isFirstPage = precedingGroups.isEmpty()
        val isTabletDevice = FlipboardManager.instance.isTabletDevice

        return FlipboardManager.instance.sectionPageTemplates
                .filter { !isFirstPage || it.isAllowedAsFirstPage(isNYT || isFT) }
                .filter {
                    return@filter !(isTabletDevice && (isNYT || isFT) && it === getAdTemplate())
                }
    }

    /**
     * Show an AlertDialog to choose and immediately apply a template to an existing section.
     */
    fun showTemplateChooser(context: Context, onSelected: (String) -> Unit) {
        // Picking "(Not forced)" clears forcedTemplate; any other name is looked up. onSelected
        // gets the chosen name either way.
        fun onForcedTemplateSelected(names: Array<String>, di: DialogInterface, i: Int) {
            val name = names[i]
            forcedTemplate = if (name == "(Not forced)") {
                null
            } else {
                FlipboardManager.instance.findSectionTemplate(name)
            }
            onSelected(name)
        }

        val templateNames: MutableList<String> = ArrayList();
        // The entry added first clears the forced template; the rest are every configured template
        // name, in order.
        templateNames.add("(Not forced)")
        templateNames.addAll(FlipboardManager.instance.sectionPageTemplates.mapTo(ArrayList()) { it.name })

        val names = templateNames.toTypedArray()
        MaterialAlertDialogBuilder(context)
                .setUpperTitle("Force section template\n(applies until app killed)")
                .setItems(names) { di, i ->
                    onForcedTemplateSelected(names, di, i)
                }
                .show()
    }

    @JvmStatic
    fun getAdTemplate(): SectionPageTemplate {
        return adTemplate
    }

    /** The one-item (1up) template, for pages that hold a single inserted item. */
    @JvmStatic
    fun singleItemTemplate(): SectionPageTemplate = SectionPageTemplates.backupTemplate
}
