/*
 * Turns the configured home content groups into a flat list of rows for a vertical RecyclerView.
 * Each submitContents call rebuilds the list. A group with a remote id becomes a header plus a
 * video carousel from the matching fetched section. A group with a subhead becomes a header plus
 * grid rows built from premium config sections. Each row's ViewType ordinal leaves through
 * getItemViewType and returns in onCreateViewHolder to pick a holder, which then receives the row
 * in onBindViewHolder.
 */
package tvhome

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res3.StringRes
import flipboard.model.ConfigSection
import flipboard.model.FlipboardTvContentGroup
import flipboard.model.ValidImage
import flipboard.model.ValidSectionLink
import flipboard.model.toVideoItem
import flipboard.service.AppSettings
import flipboard.service.Section

class TvHomeAdapter(
    private val context: Context,
    private val eventHandler: TvHomeView.ItemEventHandler
) : RecyclerView.Adapter<TvViewHolder>() {

    /**
     * Backing list, refilled only by submitContents; adapter positions index straight into it.
     */
    private val rows = ArrayList<TvRow>()

    override fun onBindViewHolder(holder: TvViewHolder, position: Int) {
        holder.bind(rows[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TvViewHolder {
        // The int is the ordinal from getItemViewType, so it maps back to the same ViewType entry.
        val type = ViewType.values()[viewType]
        return when (type) {
            ViewType.GROUP_HEADER -> HeaderViewHolder(parent, eventHandler)
            ViewType.ITEM_CAROUSEL_SMALL -> CarouselViewHolder(parent, eventHandler, type)
            ViewType.ITEM_CAROUSEL_LARGE -> CarouselViewHolder(parent, eventHandler, type)
            ViewType.SECTION_GRID_ROW -> RelatedMagazinesItem(parent, eventHandler)
            ViewType.PUBLISHER_GRID_ROW -> HiddenCommentOverflowItem(parent, eventHandler)
            ViewType.SECTION_ROW -> ThreadOverflowItem(parent, eventHandler)
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }
    }

    fun submitContents(
        contents: List<FlipboardTvContentGroup>,
        feedSections: List<Section>,
        publishersGroup: List<ConfigSection>?
    ) {
        rows.clear()
        // Holds source URLs already used by an earlier carousel, so a video appears in at most one
        // carousel per rebuild.
        val itemIds = LinkedHashSet<String>()
        contents.forEachIndexed { index, item ->
            val remoteId = item.remoteId
            val subhead = item.subhead
            if (remoteId != null) {
                // Uses the first fetched section whose remote id matches; if no section matches,
                // the group adds nothing.
                val section = feedSections.firstOrNull { it.matchesRemoteId(remoteId) }
                if (section != null) {
                    // Keeps videos that are not already used, are not from youtube.com and convert
                    // successfully, then stops at the configured maximum. For example, with a
                    // maximum of 10, if 4 of the first 14 videos are duplicates, the other 10 are
                    // shown.
                    val videoItems = section.getItems().asSequence()
                        .filter { it.isVideo && !itemIds.contains(it.sourceURL) && it.sourceDomain != "youtube.com" }
                        .mapNotNull { item -> item.toVideoItem(false) }
                        .take(AppSettings.get().flipboardTVMaxItemsToShow)
                        .toList()
                    // A section with no usable videos adds neither a header nor a carousel, so the
                    // two rows always come in pairs.
                    if (videoItems.isNotEmpty()) {
                        itemIds.addAll(videoItems.mapNotNull { it.sourceUrl })
                        val headerTitle = section.displayTitle ?: context.getString(StringRes.placeholder_title)
                        val linkItem = ValidSectionLink(section.remoteId, title = headerTitle)
                        rows.add(HeaderRow(headerTitle, linkItem))
                        // The index counts content groups, not rows. If group 0 yields no
                        // carousel, no large carousel is shown.
                        val viewType = if (index == 0) {
                            // Large carousel for the first content group
                            ViewType.ITEM_CAROUSEL_LARGE
                        } else {
                            ViewType.ITEM_CAROUSEL_SMALL
                        }
                        rows.add(CarouselRow(videoItems, section.remoteId, viewType))
                    }
                }
            } else if (subhead != null && publishersGroup != null) {
                // Reached only for a group with no remote id, a subhead and a non-null publisher
                // list. Keeps the config sections in that subhead.
                val overflowSection = publishersGroup.filter { it.isInSubheadGroup(subhead) }
                if (overflowSection.isNotEmpty()) {
                    when (subhead) {
                        "" -> {
                            rows.add(HeaderRow(context.getString(StringRes.tv_group_categories)))
                            // Three sections per row, so 7 sections give rows of 3, 3 and 1 under
                            // one header.
                            overflowSection.chunked(3) { group ->
                                val headerMagazines = group.map { item ->
                                    ValidSectionLink(
                                        item.remoteid.toString(),
                                        title = item.title,
                                        image = if (item.brick == null || item.brick?.imageURL == null) null else ValidImage.create(originalURL = item.brick?.imageURL)
                                    )
                                }
                                rows.add(HeaderItem(headerMagazines))
                            }
                        }
                        "Publishers" -> {
                            rows.add(HeaderRow(context.getString(StringRes.tv_group_publishers)))
                            // Four per row, so 9 publishers give rows of 4, 4 and 1. An entry
                            // whose remoteid is not a non-blank String is dropped within its
                            // chunk, so a row can end up shorter or empty.
                            overflowSection.chunked(4) { group ->
                                val thread = group.mapNotNull { item ->
                                    val remoteid = item.remoteid as? String
                                    if (remoteid.isNullOrBlank()) {
                                        null
                                    } else {
                                        ValidSectionLink(
                                            remoteid,
                                            title = item.title ?: context.getString(StringRes.placeholder_title),
                                            image = ValidImage.create(originalURL = item.imageURL)
                                        )
                                    }
                                }
                                rows.add(CommentaryHandler(thread))
                            }
                        }
                    }
                }
            }
        }
        // The list is rebuilt from scratch, so the whole adapter is refreshed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    override fun getItemViewType(position: Int): Int {
        return rows[position].viewType.ordinal
    }

    companion object {
        enum class ViewType {
            GROUP_HEADER,
            ITEM_CAROUSEL_LARGE,
            ITEM_CAROUSEL_SMALL,
            SECTION_GRID_ROW,
            PUBLISHER_GRID_ROW,
            SECTION_ROW,
        }
    }
}
