/*
 * Builds the flat list of rows that a RecyclerView shows for one section, and keeps it in step
 * with that view as feed items and ads arrive. Feed items enter through addFeedItem. It may hold
 * some back: for the home carousel it waits for the first three items, and an edition cover waits
 * for the next item. Held items are then passed to addItem, which adds headers or a cover above
 * the first item, and to addItemRows, which expands groups into several rows. placeAd later
 * inserts ads into the same list at slots found by findAdInsertIndex, and removeRows drops older
 * ads. `items` is shared state, so every change to it is followed by a notify call at the same
 * index, and SpacingDecoration reads the same list to size and paint dividers.
 */
package app.feed.item

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.ads2.DebugLogger
import app.ads2.SectionActions
import app.feed.item.AdItemViewHolder2 as AdNoAdItem
import app.feed.item.AdMraidViewHolder as AdMraidItem
import app.feed.item.AdVastViewHolder as AdVastItem
import app.feed.item.CarouselCoverItem as ValidItemsRow
import app.items.groupHeaderConfig
import app.quaravan.QuaraVanView
import app.android.util.getColorCompat
import flipboard.gui.FloatingViewCoordinator
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.gui.board.brandSafetyItemLimit
import flipboard.gui.board.isBrandSafeAd as isBrandSafety
import flipboard.gui.board.AdHelper.isBrandSafetyEnabled
import flipboard.gui.board.releaseAdViews
import flipboard.gui.section.SectionViewTracker
import flipboard.model.Ad
import flipboard.model.AuthorCore
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.ItemCore
import flipboard.model.NglFeedConfig
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidImage
import flipboard.model.toValidItem
import flipboard.service.AdManager.AdHolder
import flipboard.service.BriefingAdManager
import flipboard.service.Section

// This is what actually shows on Views.
// The list that this manages is basically what you see on screen, but note that this does not always correspond 1:1 with
// the list of Items that are actually on a section, due to Ads that have been placed inline, and things
// like Dividers and Headers. This class is also responsible for continually making sure that the next page is loaded
// (whenever an item older than the 5th-to-last item has become visible).
class FeedAdapter(
	private val context: Context,
	private val layoutManager: LinearLayoutManager,
	private val adManager: BriefingAdManager,
	private val section: Section,
	private val parentSection: Section?,
	private val subsections: List<ValidSectionLink>?,
	private val subsectionsBarState: QuaraVanView.StateHolder?,
	private val actionHandler: SectionActions,
	private val adEventHandler: AdViewHolder.EventHandler,
	// If this is passed in, a group cover item will be added to the top of the list using the config values
	private val nglFeedConfig: NglFeedConfig?,
	private val isInHomeCarousel: Boolean,
	private val recyclerViewWidth: Int,
	private val recyclerViewHeight: Int,
	private val sectionViewUsageTracker: SectionViewTracker
) : RecyclerView.Adapter<ItemViewHolder>() {

	/**
	 * One grid unit in pixels. It is the gap above a standalone row and below a row with a
	 * trailing divider, and it is subtracted from recyclerViewHeight to size some holders.
	 */
	private val itemSpacing = context.resources.getDimensionPixelSize(R.dimen.grid_unit)

	/**
	 * An inner class, so it reads this adapter's `items` directly. The positions it records must
	 * be cleared whenever `items` is cleared, which clear() does.
	 */
	private val itemDecoration: SpacingDecoration = SpacingDecoration()
	/**
	 * One entry per adapter position, and getItemCount returns its size. Any add, remove or
	 * replace must be paired with the matching notify call at the same index, or RecyclerView's
	 * positions drift from this list.
	 */
	private val items: MutableList<PackageItem> = ArrayList()
	/**
	 * Holds at most three items while addFeedItem decides whether the home-carousel cover row is
	 * used. It is emptied once that decision is made or when flushPending runs.
	 */
	private val pendingItems: MutableList<ValidItem<FeedItem>> = ArrayList()
	// When displaying in a carousel, we are waiting for the first 3 items before we confirm entry to carousel
	private var awaitingFirstItems = true
	/**
	 * Row index of the first non-cover, non-group item, or -1 until one is added. It is the base
	 * for numbering the first ten items.
	 */
	private var firstNonCoverIndex = -1

	/**
	 * An edition-feed cover held back until the next item arrives, so mainItemMatched can be set
	 * by comparing the cover's main item with that item.
	 */
	private var pendingCover: SectionCoverItem<FeedItem>? = null
	// Whether the item that followed the pending cover is the cover's main item.
	private var mainItemMatched = false

	/**
	 * Appends the actions row at the current end and notifies it. flushPending calls this after
	 * all buffered items are out, so the row ends up last at that time.
	 */
	private fun addFeedActions() {
		val index = items.size
		// `&&` binds tighter than `||`: special feeds always get the row, and other feeds get it
		// only when they are outside the home carousel and shareable.
		if (section.isSpecialFeed || !isInHomeCarousel && section.meta.canShare) {
			addRow(FeedActionsItem(section.isEditionFeed))
			notifyItemInserted(index)
			logger.debug { "[${section.displayTitle}] + $index (PackageActions)" }
		}
	}

	/**
	 * Adds at most one header, chosen in the order profile, topic, community. It returns the
	 * number of header rows it added (0 or 1) and does not notify, so callers add that count to
	 * their own insert notification.
	 */
	private fun addSectionHeader(section: Section): Int {
		when {
			section.isProfile -> {
				logger.debug { "[${section.displayTitle}] + ${items.size} (ProfileFeedHeader)" }
				addRow(ProfileHeaderItem())
			}
			section.isTopic -> {
				logger.debug { "[${section.displayTitle}] + ${items.size} (TopicFeedHeader)" }
				// `== true` makes a missing parent section count as having no subsections.
				addRow(FeedHeaderTopicItem(parentSection, subsections, parentSection?.hasSubsections == true))
			}
			section.isCommunity() -> {
				logger.debug { "[${section.displayTitle}] + ${items.size} (CommunityFeedHeader)" }
				addRow(CommunityHeaderItem())
			}
			else -> return 0
		}
		return 1
	}

	/**
	 * Adds a sponsor header only when the section has a sponsored author with a non-blank display
	 * name. The image is optional and may be null. Returns 0 or 1 for the caller's notify count.
	 */
	private fun addSponsorHeader(section: Section): Int {
		val sponsoredAuthor = section.meta.sponsoredAuthor
		if (sponsoredAuthor != null) {
			val name = sponsoredAuthor.authorDisplayName
			if (!name.isNullOrBlank()) {
				logger.debug { "[${section.displayTitle}] + ${items.size} (SponsorHeader)" }
				val image = sponsoredAuthor.authorImage?.toValidImage()
				addRow(SponsorHeaderItem(name, image))
				return 1
			}
		}
		return 0
	}

	/**
	 * Turns one feed item into rows and returns how many rows were counted, so addItem can notify
	 * them as one range. Every caller passes `items`, so existingList.size is the index the next
	 * row gets. Rows added through addRow go to `items`; group extras are added to existingList
	 * directly.
	 */
	private fun addItemRows(existingList: MutableList<PackageItem>, feedItem: ValidItem<FeedItem>): Int {
		// A group not marked as a single item is expanded here. Groups never reach the numbering
		// code below, so they do not set firstNonCoverIndex.
		if (feedItem is FranchiseItem && !feedItem.showAsSingleItem) {
			val sectionLinkItems = feedItem.items.filterIsInstance<SectionLinkItem<FeedItem>>()
			// Example: a group with three section links and the style "carousel" becomes one
			// carousel row. The same group with another style falls through to the header and
			// member rows.
			if (sectionLinkItems.size > 1 && feedItem.preferredLayoutStyle == "carousel") {
				existingList.add(FranchiseCarouselItem(feedItem, sectionLinkItems))
				return 1
			}
			// With exactly one section link, a single franchise row is used only in special feeds.
			// Elsewhere that one link is shown as an ordinary member row.
			if (sectionLinkItems.size == 1 && section.isSpecialFeed) {
				existingList.add(FranchiseSingleItem(feedItem, sectionLinkItems.first()))
				return 1
			}
			// Counts the header, each member row that is created, and the see-more row.
			var rowsAdded = 0
			if (!feedItem.title.isNullOrBlank()) {
				logger.debug { "[${section.displayTitle}] + ${existingList.size} (GroupHeader: ${feedItem.title})" }
				existingList.add(GroupHeaderItem(feedItem, groupHeaderConfig(feedItem.legacyItem)))
				rowsAdded = 1
			}
			// `number` only advances when a member row is really created. Example: in a numbered
			// group with members A, an empty B and C, A gets 1 and C gets 2. The Large default
			// uses the raw index, so if the first member is empty, no member gets it.
			val numbered = feedItem.numbered
			var number = 1
			feedItem.items.forEachIndexed { index, subItem ->
				if (!section.isEmpty(subItem.legacyItem)) {
					// The first item of a group is shown large unless a size is given
					val displaySize = subItem.displaySize
						?: feedItem.displaySize
						?: if (index == 0) ValidItem.Size.Large else ValidItem.Size.Small
					// May return null, for a cover in the home carousel. In that case the member
					// is skipped without using up a number.
					val row = createItemRow(displaySize, subItem, feedItem, if (numbered) number else null)
					if (row != null) {
						logger.debug { "[${section.displayTitle}] + ${existingList.size} (${row::class.java.simpleName}${if (row is ItemRow) ": ${row.item.type}" else ""})" }
						addRow(row)
						rowsAdded++
						number++
					}
				}
			}
			// The see-more row is added straight to the list, so no divider check from addRow
			// applies to it.
			if (feedItem.sectionLink != null) {
				existingList.add(SeeMorePackageItem(feedItem))
				rowsAdded++
			}
			return rowsAdded
		}

		// Set once, at the first item that is not a cover. Later items are numbered from this row.
		if (firstNonCoverIndex == -1 && feedItem !is SectionCoverItem<*>) {
			firstNonCoverIndex = existingList.size
		}
		// The first 10 items after the cover can be numbered and shown large
		val numberFirstItems = nglFeedConfig != null && nglFeedConfig.numberFirst10Items
		// The window counts rows, not items. Example: a cover at row 0 and the first item at row 1
		// give firstNonCoverIndex 1, so rows 1 through 10 are inside the window and row 11 is not.
		// A cover seen before any other item still has -1 here, so under numbering it is Small and
		// has no number.
		val withinFirstItems = firstNonCoverIndex != -1 && existingList.size < firstNonCoverIndex + 10
		// Example: firstNonCoverIndex 1 and existingList.size 4 give number 4 + 1 - 1 = 4.
		val number = if (numberFirstItems && withinFirstItems) existingList.size + 1 - firstNonCoverIndex else null
		val size = if (numberFirstItems) {
			if (withinFirstItems) ValidItem.Size.Large else ValidItem.Size.Small
		} else {
			// Without config numbering, the item's own size is used, or Undefined when it has
			// none.
			feedItem.displaySize ?: ValidItem.Size.Undefined
		}
		val row = createItemRow(size, feedItem, number = number)
		if (row != null) {
			logger.debug { "[${section.displayTitle}] + ${existingList.size} (${row::class.java.simpleName}${if (row is ItemRow) ": ${row.item.type}" else ""})" }
			addRow(row)
			return 1
		}
		return 0
	}

	/**
	 * The only place that inserts a divider between two consecutive full-page rows. It does not
	 * notify; callers do.
	 */
	private fun addRow(row: PackageItem) {
		if (row.fullPage) {
			// Add a divider above if the previous row was also a full-page row
			val lastRow = items.lastOrNull()
			if ((lastRow != null) && lastRow.fullPage) {
				items.add(DividerItem())
			}
		}
		items.add(row)
	}

	/**
	 * Appends the rows for one item at the end of the list. When the list is empty it first adds
	 * the sponsor header and then either a cover or a section header. All appended rows are
	 * reported in one range starting at the old size.
	 */
	private fun addItem(item: ValidItem<FeedItem>) {
		// This index should be relative to the top of the feed.
		val index = items.size
		// If we're adding the first item, add the sponsor header and either a cover or the section header
		var addedRows = if (index == 0) addSponsorHeader(section) else 0
		// A config cover is used whenever a feed config was given.
		val useConfigCover = index == 0 && nglFeedConfig != null
		// A synthetic cover is built for an edition feed whose first item is not already a cover.
		// Both cover paths apply only when there is no parent section.
		val useSyntheticCover = index == 0 && section.isEditionFeed && item !is SectionCoverItem<*>
		val itemRows: Int
		// Each config override below is null when there is no config or the field is absent, and
		// then the item's or section's own value is kept.
		if (parentSection == null && (useConfigCover || useSyntheticCover)) {
			val coverImage = nglFeedConfig?.headerImageURL?.let {
				ValidImage.create(largeURL = it)
			}
			val coverAuthor = nglFeedConfig?.headerAuthorRemoteId?.let {
				ValidSectionLink(it)
			}
			val coverAuthorImage = nglFeedConfig?.headerAuthorAvatarURL?.let {
				ValidImage.create(mediumURL = it)
			}

			// An incoming cover keeps its own image, description and author fields unless the
			// config supplies a replacement for that field.
			if (item is SectionCoverItem) {
				val cover = item.copy(
					image = coverImage ?: item.image,
					description = nglFeedConfig?.headerDescription ?: item.description,
					author = item.author.copy(
						nglFeedConfig?.headerAuthorName ?: item.authorDisplayName,
						coverAuthor ?: item.authorSectionLink,
						coverAuthorImage ?: item.authorImage
					)
				)
				itemRows = addItemRows(items, cover)
			} else {
				// The author name falls back to the section title when the config gives none.
				val authorName = nglFeedConfig?.headerAuthorName ?: section.title
				// A bare FeedItem that only carries the type and author name the synthetic cover's
				// core needs.
				val syntheticCoverSource = FeedItem().apply {
					type = "synthetic-section-cover"
					authorDisplayName = authorName
				}

				// Description prefers the config, then the section info. The author link prefers
				// the config, then a user link built from the current user's id. The author image
				// prefers the config, then the section's author image.
				val syntheticCover = SectionCoverItem(
					ItemCore("synthetic-section-cover", null, syntheticCoverSource, null, false, null, null, "default", null, null, null, false),
					section.remoteId,
					section.displayTitle ?: "",
					coverImage,
					null,
					nglFeedConfig?.headerDescription ?: section.sectionInfo.description,
					AuthorCore(
						authorName,
						coverAuthor ?: section.myUserId?.let {
							ValidSectionLink("flipboard/user%2F$it")
						},
						coverAuthorImage ?: section.meta.authorImage?.toValidImage(),
						section.meta.authorUsername
					)
				)
				// The synthetic cover's rows go into addedRows and the real item's rows into
				// itemRows. Both are summed below, so one notify call covers them.
				addedRows += addItemRows(items, syntheticCover)
				itemRows = addItemRows(items, item)
			}
		} else {
			// Without a cover, the top of the list gets a section header, except in the home
			// carousel. The header kind follows the parent section when there is one.
			if (index == 0 && !isInHomeCarousel) {
				addedRows += addSectionHeader(parentSection ?: section)
			}
			itemRows = addItemRows(items, item)
		}
		addedRows += itemRows
		// If we've added a row, be sure to tell the Adapter to update it
		if (addedRows > 0) {
			// Every row was appended at the end, so a single range starting at the old size covers
			// them all.
			notifyItemRangeInserted(index, addedRows)
		}
	}

	// Returns the AdHolderItem for the passed-in Ad
	private fun createAdRow(adHolder: AdHolder): AdItemBase<AdHolder> {
		// An item missing, an invalid ad or a no-ad ad all get a no-ad row, so the slot is filled
		// but shows nothing.
		val ad = adHolder.ad
		val item = ad.item
		val view = adHolder.view

		return if (item == null || !ad.isValid || ad.isNoAd) {
			// we got an invalid ad, so don't show it
			logger.debug { "[${section.displayTitle}] ad is 'no-ad' or invalid" }
			AdNoAdItem(adHolder)
		} else {
			// Cases are tried in order, so the first match wins. A shadow row needs an existing
			// view plus one of the two enable flags. The size-specific rows need an mraidView.
			// Native rows need the unified native ad or a sub_type other than "magazine". Anything
			// left over is turned into a no-ad row.
			when {
				view != null && (item.isVast && BriefingAdManager.enableShadowAdForPlayer
					|| ad.isDfpVideoAd && BriefingAdManager.enableShadowAdForCarousel) -> AdShadowItem(adHolder)
				(adHolder.ad.is300x250Mraid || adHolder.ad.is300x600Mraid || item.isMraidFullBleed()) && adHolder.mraidView != null -> AdMraidItem(adHolder)
				item.isNativeAd() && item.dfpUnifiedNativeAd != null -> DfpNativeAdItem(adHolder)
				item.isSponsoredStoryboard -> {
					NativeStoryboardAdItem(adHolder)
				}
				item.isNativeAd() && ad.sub_type != "magazine" -> NativeAdItem(adHolder)
				item.isVast -> AdVastItem(adHolder)
				else -> {
					logger.debug { "[${section.displayTitle}] unsupported ad (ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${item.type} | content item type: ${item.refersTo?.type})" }
					// The Ad object itself is changed, so later reads of its ad_type see "no-ad".
					ad.ad_type = "no-ad"
					AdNoAdItem(adHolder)
				}
			}
		}
	}

	// Used for all fetched/backfilled items (other than ads, specials, and Headers).
	private fun createItemRow(size: ValidItem.Size, feedItem: ValidItem<FeedItem>, groupItem: FranchiseItem<FeedItem>? = null, number: Int? = null): PackageItem? {
		// Section covers are skipped in the home carousel unless this is a special feed
		if (isInHomeCarousel && !section.isSpecialFeed && feedItem is SectionCoverItem<*>) return null
		// The factory may return null. mainItemMatched is passed as it stands now: addFeedItem
		// sets it before adding a cover, and it stays set for later rows until the next cover
		// arrives.
		return PackageItemFactory.createPackageItem(
			size,
			feedItem,
			section,
			parentSection,
			nglFeedConfig,
			recyclerViewWidth,
			recyclerViewHeight,
			groupItem,
			number,
			mainItemMatched
		)
	}

	/**
	 * Walks rows from the last placed ad, clamped to 0, adding up each row's size. At every
	 * AdSafeMarker it considers the slot just below. The first slot that clears the web-view
	 * threshold, is not between two grouped rows, lies below lastShownItemIndex and, for a
	 * brand-safety ad, is within range is returned. It returns -1 when no slot qualifies.
	 */
	private fun findAdInsertIndex(lastShownItemIndex: Int, ad: Ad? = null): Int {
		val source = if (ad != null) "Placing Ad" else "Requesting Ad"
		val lastPlacedAdIndex = adManager.getLastPlacedAdIndex()
		// This is a count of keys, used as a threshold on the running size total. Markers reached
		// before the total reaches it are passed over.
		val webViewListIds = adManager.getWebViewAdKeysBefore(lastShownItemIndex).size
		var position = maxOf(lastPlacedAdIndex, 0)
		// `length` reads the adapter's itemCount, which is items.size, before the local
		// `itemCount` below shadows it. From here on, itemCount is the running size total.
		val length = itemCount
		var itemCount = 0
		while (position < length) {
			val itemRow = items[position]
			itemCount += itemRow.size
			val insertIndex = position + 1
			if (itemRow is AdSafeMarker) {
				// Example: a threshold of 4 with the running total at 3 means this marker is
				// logged and skipped.
				if (itemCount < webViewListIds) {
					logger.debug { "[${section.displayTitle}] [$source] found ad safe item at $position, current count: $itemCount" }
				} else {
					val itemBelow = items.getOrNull(insertIndex)
					// Rejects a slot whose rows above and below both belong to a group, so an ad
					// never splits a group.
					if (itemRow is GroupMember && itemRow.isInGroup && itemBelow is GroupMember && itemBelow.isInGroup) {
						// can't place ad inside a group
						logger.debug { "[${section.displayTitle}] [$source] found ad safe item at $position, cannot place ad at $insertIndex because it's inside a group" }
					} else if (insertIndex > lastShownItemIndex) {
						if (isBrandSafetyEnabled() &&
								(ad != null && ad.isBrandSafety()) && !itemRow.isWithinAdInsertionRange()
						) {
							logger.debug { "[${section.displayTitle}] [$source] found ad safe item at $position, cannot place ad at $insertIndex because it is outside of ad insertion range" }
							// Jumping to insertIndex and continuing moves on exactly as position++
							// would. This row's size is already in the total.
							position = insertIndex
							continue
						}

						logger.debug { "[${section.displayTitle}] [$source] found ad safe item at $position, current count: $itemCount (now eligible to place ad at $insertIndex)" }
						return insertIndex
					} else {
						// We already hit this ad insert index
						logger.debug { "[${section.displayTitle}] [$source] found ad safe item at $position, cannot place ad at $insertIndex because user has seen up to $lastShownItemIndex" }
					}
				}
			}
			position++
		}
		// On -1, placeAd gives up, while buildBrandSafetyConfig and getSourceUrls fall back to
		// scanning from row 0, because maxOf(-2, 0) is 0.
		return -1
	}

	// region public methods

	fun clear() {
		// Returns every buffer and flag to its first-load state, including the decoration's
		// recorded positions. A full data-set change is then reported.
		items.clear()
		pendingItems.clear()
		awaitingFirstItems = true
		pendingCover = null
		mainItemMatched = false
		firstNonCoverIndex = -1
		itemDecoration.clearDividers()
		notifyDataSetChanged()
	}

	/**
	 * Returns the first row whose item, or any item inside a carousel row, has this id. Other
	 * kinds of row never match, and -1 means not found.
	 */
	fun indexOfItem(itemId: String): Int {
		for ((index, item) in items.withIndex()) {
			if (item is ItemRow && item.item.id == itemId) {
				return index
			} else if (item is CarouselRow && item.items.any { it.id == itemId }) {
				return index
			}
		}
		return -1
	}

	/**
	 * Starts one row above the next ad slot and counts brand-safety candidate rows, gathering
	 * their targeting keys. It returns the keys as soon as `limit` rows are counted, or null when
	 * the list runs out first. LinkedHashSet drops duplicate keys and keeps them in first-seen
	 * order.
	 */
	fun buildBrandSafetyConfig(lastShownItemIndex: Int): BrandSafetyTargetingKeys? {
		var adWebViewCount = 0
		val adTopics = LinkedHashSet<String>()
		val adSafeTags = LinkedHashSet<String>()
		val adSecondaryTopics = LinkedHashSet<String>()
		val marketKeys = LinkedHashSet<String>()
		val limit = brandSafetyItemLimit()
		// For these two values, the first non-null value found wins.
		var amphoraInjected: String? = null
		var contentTier: Boolean? = null
		val startIndex: Int = findAdInsertIndex(lastShownItemIndex)

		logger.debug { " >>> Brand Safety: Next Ad insert index starts at $startIndex" }

		val length = itemCount

		// A start index of 0 or -1 both begin at row 0.
		for (index in maxOf(startIndex - 1, 0) until length) {
			val previousItem = items[index]

			if (previousItem is BrandSafetyCandidate) {
				// Find the next brand safety candidate below this one
				var nextIndex = index
				// nextItem becomes the next candidate below this row, or null when none is left.
				var nextItem: PackageItem?
				do {
					nextIndex++
					nextItem = items.getOrNull(nextIndex)
				} while (nextItem != null && nextItem !is BrandSafetyCandidate)

				// A pair of grouped rows is neither counted nor marked, matching the rule that
				// keeps ads out of groups.
				if (!(previousItem is GroupMember && previousItem.isInGroup && nextItem is GroupMember && nextItem.isInGroup)) {
					adWebViewCount++
					previousItem.markBrandSafetyChecked(true)

					// Keys from the candidate above the slot are always collected.
					previousItem.forEachFeedItem(3) { feedItem ->
						feedItem.adTopics?.let { adTopics.addAll(it) }
						feedItem.adSafeTags?.let { adSafeTags.addAll(it) }
						feedItem.adSecondaryTopics?.let { adSecondaryTopics.addAll(it) }
						feedItem.marketKeys?.let { marketKeys.addAll(it) }
						if (amphoraInjected == null) amphoraInjected = feedItem.amphoraInjected
						if (contentTier == null) contentTier = feedItem.contentTier
						logger.debug { " >>> Brand Safety: collected keys above index $index" }
					}

					// Keys from the candidate below are added only once the count has reached the
					// limit. Example: with limit 2, the first counted row adds only its own keys,
					// and the second adds its own plus those of the next candidate.
					nextItem?.forEachFeedItem(3) { feedItem ->
						if (adWebViewCount >= limit) {
							feedItem.adTopics?.let { adTopics.addAll(it) }
							feedItem.adSafeTags?.let { adSafeTags.addAll(it) }
							feedItem.adSecondaryTopics?.let { adSecondaryTopics.addAll(it) }
							feedItem.marketKeys?.let { marketKeys.addAll(it) }
							logger.debug { " >>> Brand Safety: collected keys below index $index" }
						}
					}
				}
			}

			// Checked after every row, candidate or not. A limit of zero or less therefore returns
			// empty keys after the first row scanned.
			if (adWebViewCount >= limit) {
				logger.debug { " >>> Brand Safety: Next Ad insert index ends at ${index + 1}" }
				return BrandSafetyTargetingKeys(adTopics, adSafeTags, adSecondaryTopics, marketKeys, amphoraInjected, contentTier)
			}
		}
		return null
	}

	/**
	 * Clamps the completely visible range to the list, so a layout manager reporting no position
	 * reads as row 0. Returns the first content item in that range: a plain row's item or a
	 * carousel's first item.
	 */
	fun getFirstVisibleItem(): ValidItem<FeedItem>? {
		if (itemCount > 0) {
			val firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition().coerceIn(0, itemCount - 1)
			val lastVisibleIndex = layoutManager.findLastCompletelyVisibleItemPosition().coerceIn(0, itemCount - 1)
			for (item in items.subList(firstVisibleIndex, lastVisibleIndex + 1)) {
				when (item) {
					is ItemRow -> return item.item
					is CarouselRow -> return item.items.firstOrNull()
					else -> {}
				}
			}
		}
		return null
	}

	// These positions are only accurate while the list is in the same scroll position
	fun getVisibleItems(extraItemsThreshold: Int = 0): List<PackageItem> {
		if (itemCount == 0) {
			return emptyList()
		}

		// Example: visible rows 4 to 7 with threshold 2 in a 9-row list give rows 2 to 8. The
		// upper end is clamped to 8.
		val firstVisibleIndex = (layoutManager.findFirstVisibleItemPosition() - extraItemsThreshold).coerceIn(0, itemCount - 1)
		val lastVisibleIndex = (layoutManager.findLastVisibleItemPosition() + extraItemsThreshold).coerceIn(0, itemCount - 1)
		// This is a view backed by `items`, not a copy, so it must be used before `items` next
		// changes structurally.
		return items.subList(firstVisibleIndex, lastVisibleIndex + 1)
	}

	fun getItemSpacing(): Int {
		return itemSpacing
	}

	fun getDecoration(): SpacingDecoration {
		return itemDecoration
	}

	// getItems that returns a copy, so that the list can be iterated on safely
	fun getItemsCopy(): List<PackageItem> {
		// A snapshot copy, so later adds and removes on `items` do not affect it.
		return items.toList()
	}

	/**
	 * Returns the source URLs of content in candidate rows from one row above the next ad slot to
	 * the end. It caps the URLs at the brand-safety limit, counting URLs rather than rows.
	 */
	fun getSourceUrls(lastShownItemIndex: Int): List<String> {
		val limit = brandSafetyItemLimit()
		val startIndex: Int = findAdInsertIndex(lastShownItemIndex)
		val itemRows = items.subList(maxOf(startIndex - 1, 0), items.size)

		// Rows that are not candidates contribute nothing. A carousel contributes all of its
		// items.
		val validItems = itemRows.flatMap<PackageItem, ValidItem<FeedItem>?> {
			when {
				it !is BrandSafetyCandidate -> emptyList()
				it is CarouselRow -> it.items
				it is ItemRow -> listOf(it.item)
				// A storyboard ad row contributes the item it refers to.
				it is NativeStoryboardAdItem -> listOf(it.refersToItem.toValidItem())
				else -> emptyList()
			}
		}

		// Items without a legacy item or a source URL are dropped before the cap is applied.
		return validItems
			.mapNotNull { it?.legacyItem?.sourceURL }
			.take(limit)
	}

	/**
	 * Entry point for each fetched item. Items the section reports as empty are ignored.
	 */
	fun addFeedItem(item: ValidItem<FeedItem>) {
		if (section.isEmpty(item.legacyItem)) {
			return
		}

		// Section covers are skipped in the home carousel unless this is a special feed
		if (!isInHomeCarousel || section.isSpecialFeed || item !is SectionCoverItem<*>) {
			// While the home carousel is still waiting, items are buffered until three supported
			// ones arrive. The first unsupported item releases the whole buffer as normal rows.
			// Example: supported, supported, then unsupported gives three ordinary rows and no
			// carousel row.
			if (isInHomeCarousel && awaitingFirstItems && pendingItems.size < 3) {
				// We only go into the carousel case when the first 3 items can all be shown in it
				pendingItems.add(item)
				// Only the newest item is checked, because earlier ones already passed this check
				// when they arrived.
				if (ValidItemsRow.isSupported(item)) {
					if (pendingItems.size == 3) {
						val index = items.size
						// The three buffered items become one cover row, and waiting stops. Later
						// items take the normal path below.
						addRow(ValidItemsRow(pendingItems.toList()))
						notifyItemInserted(index)
						awaitingFirstItems = false
						pendingItems.clear()
					}
				} else {
					// Flushed in arrival order, so the first of them gets the top-of-list header
					// or cover.
					for (pendingItem in pendingItems) {
						addItem(pendingItem)
					}
					pendingItems.clear()
					awaitingFirstItems = false
				}
			} else {
				// An edition cover is held until the next non-cover item arrives. A second cover
				// arriving first replaces the one held.
				if (section.isEditionFeed && item is SectionCoverItem<*>) {
					// Add this cover the next time we get a FeedItem.
					@Suppress("UNCHECKED_CAST")
					pendingCover = item as SectionCoverItem<FeedItem>
				} else {
					// The held cover is added just before the item that follows it.
					val newCover = pendingCover
					if (newCover != null) {
						val mainItem = newCover.legacyItem.mainItem
						// True only when that following item is the cover's main item. The flag
						// stays in force for later rows until the next cover arrives.
						mainItemMatched = mainItem?.id == item.id
						addItem(newCover)
					}
					pendingCover = null
					// With no held cover, mainItemMatched keeps its previous value.
					addItem(item)
				}
			}
		}
	}

	override fun getItemCount(): Int {
		return items.size
	}

	/**
	 * The enum ordinal is the view type, and onCreateViewHolder maps it back with values(). Both
	 * therefore depend on the enum order in the same run.
	 */
	override fun getItemViewType(position: Int) = items[position].viewType.ordinal

	/**
	 * Inserts at any index with a default size of Large. This bypasses addRow, so no divider is
	 * added next to full-page rows. Nothing is inserted when createItemRow returns null.
	 */
	fun insertItemAt(item: ValidItem<FeedItem>, index: Int) {
		val displaySize = item.displaySize ?: ValidItem.Size.Large
		createItemRow(displaySize, item)?.let {
			items.add(index, it)
			notifyItemInserted(index)
			logger.info("Successfully inserted an item at $index.")
		}
	}

	/**
	 * Releases the held cover first, then any buffered carousel items, so the cover still comes
	 * above them.
	 */
	fun flushPending() {
		(pendingCover)?.let { addItem(it) }
		pendingCover = null
		if (pendingItems.isNotEmpty()) {
			for (item in pendingItems) {
				addItem(item)
			}
			pendingItems.clear()
		}

		// If nothing was added, still show the section header
		if (items.size == 0 && !isInHomeCarousel) {
			// Reached only when nothing at all was added. Only the section header is added here,
			// not the sponsor header.
			val insertedCount = addSectionHeader(parentSection ?: section)

			if (insertedCount > 0) {
				notifyItemInserted(0)
			}
		}

		// Add FeedActions item at the end if required
		addFeedActions()
	}

	/**
	 * Swaps matching plain rows for hidden wrappers that keep the original row and the reason. A
	 * row matches when its legacy item equals `item` or the section now reports it as empty. With
	 * `item` null, only empty rows match.
	 */
	fun markItemChanged(reason: Int, item: FeedItem? = null) {
		for ((idx, row) in items.withIndex()) {
			if (row !is ItemRow) continue
			val legacyItem = row.item.legacyItem
			if (legacyItem == item || section.isEmpty(legacyItem)) {
				// The list size does not change, so notifying a change at the index is enough. The
				// view type may differ, and RecyclerView rebinds accordingly.
				items[idx] = HiddenCommentOverflowItem(row, reason)
				notifyItemChanged(idx)
			}
		}
	}

	/**
	 * Undoes markItemChanged for rows whose item is no longer empty. It does nothing until the
	 * section has loaded items.
	 */
	fun unmarkItemChanged() {
		if (!section.hasLoadedItems()) {
			return
		}
		for ((idx, item) in items.withIndex()) {
			if (item !is HiddenCommentOverflowItem) continue

			val originalRow = item.itemRow

			// Rows the section still reports as empty stay hidden.
			if (!section.isEmpty(originalRow.item.legacyItem)) {
				items[idx] = originalRow
				notifyItemChanged(idx)
			}
		}
	}

	/**
	 * Binds the row. For a plain row that knows its feed position, it also asks for the next page
	 * when that position is near the end of the section's items.
	 */
	override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
		val item = items[position]
		holder.bind(item, section)
		// Notify parent if close enough to the bottom
		(item as? ItemRow)?.item?.positionInFeed?.let {
			// Example: 40 section items, so the last index is 39. Binding position 34 gives 34 + 5
			// = 39, which is at least 39, so a load is requested. Each bind that meets the test
			// asks again.
			if (it + 5 >= section.items.size - 1) {
				actionHandler.loadNextPage()
			}
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
		// Example: a view height of 1920 with a spacing of 16 gives 1904. This height goes to the
		// follow-discovery card and the native ad holders.
		val height = recyclerViewHeight - itemSpacing
		// Maps the ordinal back to the enum. An int outside the enum's range throws from values()
		// before any branch runs.
		return ViewType.values()[viewType].let { it ->
			when (it) {
				ViewType.HIDDEN_ITEM -> HiddenCommentOverflowHolder(parent, actionHandler)
				ViewType.SEE_MORE -> SeeMoreViewHolder(parent, actionHandler)
				// Headers
				ViewType.FEED_HEADER_MAGAZINE -> {
					MagazineHeaderViewHolder(parent, actionHandler)
				}
				ViewType.FEED_HEADER_PACKAGE -> {
					PackageHeaderViewHolder(parent, actionHandler)
				}
				ViewType.FEED_HEADER_PACKAGE_CONDENSED -> {
					PackageHeaderCondensedViewHolder(parent, actionHandler)
				}
				ViewType.FEED_HEADER_PROFILE -> {
					ProfileHeaderViewHolder(parent, actionHandler)
				}
				ViewType.FEED_HEADER_TOPIC -> {
					TopicHeaderViewHolder(parent, subsectionsBarState, actionHandler)
				}
				ViewType.FEED_HEADER_COMMUNITY -> {
					CommunityHeaderViewHolder(parent, actionHandler)
				}
				ViewType.FEED_HEADER_TODAY -> {
					TodayTabViewHolder(parent)
				}
				ViewType.FEED_ACTIONS -> {
					FeedActionsViewHolder(parent, actionHandler)
				}
				//GroupHeader
				ViewType.FRANCHISE_CAROUSEL -> FranchiseCarouselViewHolder(parent, actionHandler)
				ViewType.FRANCHISE_SINGLE -> FranchiseSingleViewHolder(parent, actionHandler)
				ViewType.GROUP_HEADER -> GroupHeaderViewHolder(parent, actionHandler)
				//Follow discovery
				ViewType.RECOMMENDED_TOPICS_CARD -> FollowDiscoveryViewHolder(
					context,
					parent,
					height
				)
				ViewType.RECOMMENDED_MAGAZINES_CARD -> {
					MagazineCarouselViewHolder.create(
						parent, sectionViewUsageTracker, actionHandler
					)
				}
				ViewType.SPONSOR_HEADER -> SponsorHeaderViewHolder(parent)
				ViewType.ITEM_HOME_CAROUSEL_COVER -> CarouselCoverViewHolder(
					parent,
					parentSection,
					section,
					actionHandler
				)
				ViewType.ITEM_INTRO -> IntroViewHolder(parent, actionHandler)
				//Section
				ViewType.ITEM_SECTION -> SectionItemViewHolder(
					section,
					parent,
					actionHandler
				)
				// Storyboard section items and storyboard native ads share this holder class.
				ViewType.ITEM_SECTION_STORYBOARD -> StoryboardSectionItemViewHolder(
					parent,
					section,
					actionHandler
				)
				//Post
				ViewType.ITEM_POST_SMALL, ViewType.ITEM_POST_MEDIUM, ViewType.ITEM_POST_LARGE, ViewType.ITEM_POST_FULL_PAGE ->
					PostItemViewHolder.create(
						section,
						it,
						parent,
						actionHandler
					)
				//Status
				ViewType.ITEM_STATUS_SMALL, ViewType.ITEM_STATUS_MEDIUM, ViewType.ITEM_STATUS_SECTION ->
					StatusItemViewHolder.create(
						section,
						it,
						parent,
						actionHandler
					)
				//Video
				ViewType.ITEM_VIDEO_SMALL, ViewType.ITEM_VIDEO_MEDIUM ->
					VideoItemViewHolder.create(
						section,
						it,
						parent,
						actionHandler
					)
				//Image
				ViewType.ITEM_IMAGE, ViewType.ITEM_IMAGE_FULL_PAGE ->
					ImageItemViewHolder.create(
						section,
						it,
						parent,
						actionHandler
					)
				//Ad
				ViewType.AD_MRAID -> AdItemViewHolder.create(
					parent,
					adManager
				)
				// The full-page variant uses the same factory as AD_MRAID and AD_VAST, plus a true
				// flag.
				ViewType.AD_MRAID_FULL_PAGE -> AdItemViewHolder.create(
					parent,
					adManager,
					true
				)
				ViewType.AD_VAST -> AdItemViewHolder.create(
					parent,
					adManager
				)
				// The two native ad types differ only by the boolean passed here. Both get the
				// height reduced by itemSpacing.
				ViewType.AD_CONSTRUCTED_NATIVE -> NativeAdItemViewHolder.create(
					parent,
					adEventHandler,
					false,
					height
				)
				ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD -> StoryboardSectionItemViewHolder(
					parent,
					section,
					actionHandler
				)
				ViewType.AD_CONSTRUCTED_NATIVE_DFP -> NativeAdItemViewHolder.create(
					parent,
					adEventHandler,
					true,
					height
				)
				ViewType.AD_SHADOW -> AdShadowViewHolder(parent)
				ViewType.AD_NO_AD -> {
					// Ads of this type are never shown, so the holder only needs a hidden placeholder View.
					val emptyView = View(parent.context)
					emptyView.visibility = View.GONE
					// An anonymous holder whose bind does nothing.
					object : ItemViewHolder(emptyView) {
						override fun bind(item: PackageItem, section: Section) {
						}
					}
				}
				ViewType.DIVIDER -> DividerViewHolder(parent)
				else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
			}
		}
	}

	/**
	 * Removes each listed row, with any divider directly above it, and notifies every removal.
	 * Indices are handled from highest to lowest, so indices still to be handled are not shifted.
	 * Example: for {5, 9}, row 9 and a divider at 8 go first, then row 5 and a divider at 4.
	 * Indices at or past the end are skipped.
	 */
	fun removeRows(indices: Set<Int>) {
		// iterate from the bottom so that earlier indices stay valid
		for (previosAdIndex in indices.sortedDescending()) {
			// just in case there are other edits to the feed list, make sure we don't get index out of bounds
			if (previosAdIndex < items.size) {
				// Both names read the same row, the one just above the target.
				val adIndexMinusOne = previosAdIndex - 1
				val safePrevious = items.getOrNull(adIndexMinusOne)
				val itemRow = items.getOrNull(adIndexMinusOne)
				if (safePrevious != null && safePrevious !is DividerItem && itemRow is DividerItem) {
					items.removeAt(adIndexMinusOne)
					logger.debug { "[${section.displayTitle}] - $adIndexMinusOne (removing DividerItem)" }
					notifyItemRemoved(adIndexMinusOne)
				}

				// The target row is removed first. The row above keeps its index, because only
				// rows below it moved.
				val removedAd = items.removeAt(previosAdIndex)
				logger.debug { "[${section.displayTitle}] - $previosAdIndex (removing ${removedAd::class.java.simpleName})" }
				notifyItemRemoved(previosAdIndex)

				// A divider found above the target is then removed at that same index.
				if (safePrevious != null && safePrevious is DividerItem) {
					// also remove the divider that was placed above the ad
					items.removeAt(adIndexMinusOne)
					logger.debug { "[${section.displayTitle}] - $adIndexMinusOne (removing DividerItem)" }
					notifyItemRemoved(adIndexMinusOne)
				}
			}
		}
	}

	fun placeAd(
		adHolder: AdHolder,
		adPosition: Int,
		lastShownItemIndex: Int,
		floatingViewCoordinator: FloatingViewCoordinator,
		notifyBrandSafetyAdDropped: () -> Unit
	) {

		// May be negative, as the maxOf clamps used with it allow.
		val lastPlacedAdIndex = adManager.getLastPlacedAdIndex()
		val adPlacement = adHolder.ad.min_items_before_shown
		val feedSize = items.size

		val ad = adHolder.ad

		logger.debug { "[${section.displayTitle}] trying to place ad (lastPlacedAdIndex = $lastPlacedAdIndex, lastShownItemIndex = $lastShownItemIndex, minItemsBeforeShown = $adPlacement, size = $feedSize)" }

		// Example: last ad at 20, at least 8 rows required, 25 rows loaded. 28 is more than 25, so
		// no ad is placed yet.
		if (lastPlacedAdIndex + adPlacement > feedSize) {
			// No room for this ad; it's too close to what's loaded
			logger.debug { "[${section.displayTitle}] not enough items in feed to place ad" }
			return
		}
		// The ad is passed so that the brand-safety range check applies to it.
		val index = findAdInsertIndex(lastShownItemIndex, ad)
		if (index == -1) {
			// Only a brand-safety ad reports the drop through the callback. Other ads simply
			// return and wait for a later call.
			if (isBrandSafetyEnabled()) {
				if (ad.isBrandSafety()) {
					logger.debug { "Brand Safety ad can't not be placed, as next insert index ${lastShownItemIndex + 1} has past the ad insertion range" }
					notifyBrandSafetyAdDropped()
				}
			}
			return
		}
		// A found slot is always a marker's index + 1, so index - 1 is the marker row. itemBelow
		// is null when the marker is the last row.
		val itemAbove = items[index - 1]
		val itemBelow = items.getOrNull(index)
		val item = ad.item

		// Adds up the row sizes from the last ad, clamped to 0, up to the slot.
		val itemCount =
			items.subList(maxOf(lastPlacedAdIndex, 0), index)
				.fold(0) { itemCount, noAdItem -> itemCount + noAdItem.size }
		val adHolderItem = createAdRow(adHolder)
		// Receives the surplus over the minimum. Example: a size total of 10 with a minimum of 8
		// gives 2.
		adHolderItem.setItemsBeforeAd(itemCount - adPlacement)
		// Reported before the rows are inserted.
		adManager.onAdPlaced()

		var insertIndex = index

		// A divider keeps a full-page marker row and a full-page ad apart. Every insert is
		// notified on its own.
		if (itemAbove.fullPage && adHolderItem.fullPage) {
			items.add(index, DividerItem())
			notifyItemInserted(index)
			insertIndex++
		}
		items.add(insertIndex, adHolderItem)
		notifyItemInserted(insertIndex)

		logger.debug { "[${section.displayTitle}] + $insertIndex (${adHolderItem::class.java.simpleName} - ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${item?.type} | content item type: ${item?.refersTo?.type})" }

		// Now points just below the ad, where a companion ad goes.
		insertIndex++
		// Companion ad
		val companionAd = ad.dfp_companion_ad
		var lastAdItem = adHolderItem

		// A companion ad row follows directly below the main ad, and it then becomes the row
		// checked against the row below.
		if (companionAd != null) {
			val companionAdHolderItem = createAdRow(companionAd)
			lastAdItem = companionAdHolderItem
			items.add(insertIndex, companionAdHolderItem)
			logger.debug { "[${section.displayTitle}] + $insertIndex (${companionAdHolderItem::class.java.simpleName} - ad type: ${companionAd.ad.ad_type} / ${companionAd.ad.sub_type} | item type: ${companionAd.ad.item?.type} | content item type: ${companionAd.ad.item?.refersTo?.type})" }
			notifyItemInserted(insertIndex)
			insertIndex++
		}

		// itemBelow was read before any insertion, so it is the row that was originally below the
		// slot.
		if (lastAdItem.fullPage && itemBelow != null && itemBelow.fullPage) {
			items.add(insertIndex, DividerItem())
			notifyItemInserted(insertIndex)
		}

		// Earlier ads to retire for this position. Their rows are read first, so their views and
		// floating-view entries can be released before removeRows drops them.
		val previousAdIndexes = adManager.getAdIndicesToRemove(adPosition)
		if (previousAdIndexes.isNotEmpty()) {
			val previousAdRows = previousAdIndexes.map { previousIndex -> items[previousIndex] }
			previousAdRows.forEach {
				if (it is AdItemBase<*>) {
					// The holder is cast to AdHolder so its ad position and views can be released.
					val previousHolder = it.holder as AdHolder
					floatingViewCoordinator.remove(previousHolder.ad.getPosition())
					previousHolder.releaseAdViews()
				}
			}
			removeRows(previousAdIndexes)
		}
	}

	// endregion public methods

	inner class SpacingDecoration : RecyclerView.ItemDecoration() {

		/**
		 * Reserves space above or below rows and paints gray bars into that space. dividerSpacing
		 * is the gap above a row that belongs to a group.
		 */
		private val dividerSpacing = context.resources.getDimensionPixelSize(R.dimen.content_padding)
		/**
		 * Paint for the divider bars.
		 */
		private val dividerPaint = Paint().apply { color = context.getColorCompat(R.color.gray_light) }
		/**
		 * Positions drawn in onDraw with neither a leading nor a trailing divider. The row just
		 * below such a position also gets a bar above it. Entries are only ever added, until
		 * clearDividers runs.
		 */
		private val dividedPositions = mutableSetOf<Int>()

		// Has a divider immediately below the item if:
		// - This is not a full-page item
		// - This item wants a bottom divider
		// - The item directly below this is a full-page item
		private fun hasTrailingDivider(item: PackageItem, itemAdapterPosition: Int): Boolean {
			if (item.fullPage) return false
			// Don't have a divider if this item opts out
			if (!item.showBottomDivider) return false
			// The row below is looked up in the current list, so this changes when rows are
			// inserted below.
			val itemBelow = items.getOrNull(itemAdapterPosition + 1)
			return itemBelow != null && itemBelow.fullPage
		}

		// Has a divider immediately above the item if:
		// - This is not a full-page item
		// - This item wants a top divider
		private fun hasLeadingDivider(item: PackageItem, itemAdapterPosition: Int): Boolean {
			if (item.fullPage) return false
			if (!item.showTopDivider) return false

			// The first row gets a top divider unless it is a PackageItemHolder. Otherwise the row
			// above must be one of the listed content kinds.
			val itemAbove = items.getOrNull(itemAdapterPosition - 1)
			if (itemAbove == null) {
				// If this is the first item in the list, only show a top divider if it is not a PackageItemHolder
				return item !is PackageItemHolder<*>
			} else {
				// It's easier to invert the logic and just go over which items we do want a divider above.
				return (itemAbove is ItemRow
						|| itemAbove is CarouselRow
						|| itemAbove is AdItemBase<*>
						|| itemAbove is HiddenCommentOverflowItem
						|| itemAbove is GroupHeaderItem
						|| itemAbove is FeedHeaderTopicItem
						|| itemAbove is SectionPageMarker)
			}
		}

		// Used to determine which spacing value we want to apply.
		private fun PackageItem.isStandalone(): Boolean = if (this is GroupMember) !this.isInGroup else true

		/**
		 * Views with no adapter position, such as rows being removed, keep the zero offsets
		 * RecyclerView passes in.
		 */
		override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
			val adapterPosition = parent.getChildAdapterPosition(view)
			if (adapterPosition == RecyclerView.NO_POSITION) return
			val item = items[adapterPosition]
			// Example: a grouped row with a leading divider reserves dividerSpacing on top, and a
			// standalone row reserves itemSpacing.
			val spacing = if (item.isStandalone()) itemSpacing else dividerSpacing
			val leadingSpacing = if (hasLeadingDivider(item, adapterPosition)) spacing else 0
			// The bottom gap is always itemSpacing, the same height onDraw paints below a row.
			val trailingSpacing = if (hasTrailingDivider(item, adapterPosition)) itemSpacing else 0
			outRect.set(0, leadingSpacing, 0, trailingSpacing)
		}

		/**
		 * Paints into the gaps reserved by getItemOffsets. It iterates over the attached children,
		 * not the whole list.
		 */
		override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
			val childCount = parent.childCount

			if (childCount > 0) {
				for (index in 0 until childCount) {
					val view = parent.getChildAt(index)
					val adapterPosition = parent.getChildAdapterPosition(view)
					if (adapterPosition == RecyclerView.NO_POSITION) continue

					val item = items[adapterPosition]
					val itemRight = parent.width.toFloat()
					val hasLeadingDivider = hasLeadingDivider(item, adapterPosition)
					val hasTrailingDivider = hasTrailingDivider(item, adapterPosition)

					// Recording happens as children are drawn, so the row below the recorded
					// position may already have been drawn this pass.
					if (!hasTrailingDivider && !hasLeadingDivider) dividedPositions.add(adapterPosition)

					// A divider will be drawn above the current item if this item wants one, or if the item
					// above it had no dividers of its own
					if (hasLeadingDivider || dividedPositions.contains(adapterPosition - 1)) {
						// The bar ends at the child's top edge minus its top margin and rises by
						// the same spacing getItemOffsets chose. RecyclerView's LayoutParams
						// extend MarginLayoutParams, so the cast holds for its children.
						val itemBottom = view.top.toFloat() - (view.layoutParams as ViewGroup.MarginLayoutParams).topMargin
						val itemTop = itemBottom - (if (item.isStandalone()) itemSpacing else dividerSpacing)
						c.drawRect(0f, itemTop, itemRight, itemBottom, dividerPaint)
					}
					// A divider will be drawn below the current item if this item wants a divider (because the
					// next item is at full-page scale)
					if (hasTrailingDivider) {
						// The bar starts below the bottom margin and is itemSpacing tall.
						val itemTop = view.bottom.toFloat() + (view.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
						val itemBottom = itemTop + itemSpacing
						c.drawRect(0f, itemTop, itemRight, itemBottom, dividerPaint)
					}
				}
			}
		}

		/**
		 * Called from clear(), so positions recorded for an old list do not apply to a new one.
		 */
		fun clearDividers() {
			dividedPositions.clear()
		}
	}

	/**
	 * Ordinals serve as the adapter's view type ints, and getItemViewType, onCreateViewHolder and
	 * isContentViewType all index this same order.
	 */
	enum class ViewType {
		DIVIDER,
		FEED_HEADER_MAGAZINE,
		FEED_HEADER_PACKAGE,
		FEED_HEADER_PACKAGE_CONDENSED,
		FEED_HEADER_PROFILE,
		FEED_HEADER_TOPIC,
		FEED_HEADER_COMMUNITY,
		FEED_HEADER_TODAY,
		FEED_ACTIONS,
		FRANCHISE_CAROUSEL,
		FRANCHISE_SINGLE,
		GROUP_HEADER,
		ITEM_HOME_CAROUSEL_COVER,
		ITEM_INTRO,
		ITEM_SECTION,
		ITEM_SECTION_STORYBOARD,
		ITEM_POST_SMALL,
		ITEM_POST_MEDIUM,
		ITEM_POST_LARGE,
		ITEM_POST_FULL_PAGE,
		ITEM_STATUS_SMALL,
		ITEM_STATUS_MEDIUM,
		ITEM_STATUS_SECTION,
		ITEM_VIDEO_SMALL,
		ITEM_VIDEO_MEDIUM,
		ITEM_IMAGE,
		ITEM_IMAGE_FULL_PAGE,
		RECOMMENDED_MAGAZINES_CARD,
		RECOMMENDED_TOPICS_CARD,
		AD_MRAID,
		AD_MRAID_FULL_PAGE,
		AD_VAST,
		AD_CONSTRUCTED_NATIVE,
		AD_CONSTRUCTED_NATIVE_STORYBOARD,
		AD_CONSTRUCTED_NATIVE_DFP,
		AD_SHADOW,
		AD_NO_AD,
		SPONSOR_HEADER,
		HIDDEN_ITEM,
		SEE_MORE
	}

	companion object {
		val DEFAULT_ITEM_SIZE: ValidItem.Size = ValidItem.Size.Large
		/**
		 * Shared by every instance, and used through the lazy debug helper at the bottom.
		 */
		private val logger = DebugLogger.create("curated package")

		/**
		 * False only for dividers, group headers, no-ad rows and see-more rows. The `when` has no
		 * else, so adding a ViewType fails to compile until it is listed here.
		 */
		fun isContentViewType(viewType: Int): Boolean {
			return when (ViewType.values()[viewType]) {
				ViewType.DIVIDER,
				ViewType.GROUP_HEADER,
				ViewType.AD_NO_AD,
				ViewType.SEE_MORE -> false
				ViewType.FEED_HEADER_MAGAZINE,
				ViewType.FEED_HEADER_PACKAGE,
				ViewType.FEED_HEADER_PACKAGE_CONDENSED,
				ViewType.FEED_HEADER_PROFILE,
				ViewType.FEED_HEADER_TOPIC,
				ViewType.FEED_HEADER_COMMUNITY,
				ViewType.FEED_HEADER_TODAY,
				ViewType.FEED_ACTIONS,
				ViewType.FRANCHISE_CAROUSEL,
				ViewType.FRANCHISE_SINGLE,
				ViewType.ITEM_HOME_CAROUSEL_COVER,
				ViewType.ITEM_INTRO,
				ViewType.ITEM_SECTION,
				ViewType.ITEM_SECTION_STORYBOARD,
				ViewType.ITEM_POST_SMALL,
				ViewType.ITEM_POST_MEDIUM,
				ViewType.ITEM_POST_LARGE,
				ViewType.ITEM_POST_FULL_PAGE,
				ViewType.ITEM_STATUS_SMALL,
				ViewType.ITEM_STATUS_MEDIUM,
				ViewType.ITEM_STATUS_SECTION,
				ViewType.ITEM_VIDEO_SMALL,
				ViewType.ITEM_VIDEO_MEDIUM,
				ViewType.ITEM_IMAGE,
				ViewType.ITEM_IMAGE_FULL_PAGE,
				ViewType.AD_MRAID,
				ViewType.AD_VAST,
				ViewType.AD_CONSTRUCTED_NATIVE,
				ViewType.AD_CONSTRUCTED_NATIVE_DFP,
				ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD,
				ViewType.AD_SHADOW,
				ViewType.AD_MRAID_FULL_PAGE,
				ViewType.SPONSOR_HEADER,
				ViewType.HIDDEN_ITEM,
				ViewType.RECOMMENDED_TOPICS_CARD,
				ViewType.RECOMMENDED_MAGAZINES_CARD -> true
			}
		}
	}
}

// Logs only when the logger is enabled, so the message is built lazily.
private inline fun DebugLogger.debug(message: () -> String) {
	if (isEnabled) {
		// The main logger uses the plain tag. Any other logger adds its name to the tag.
		Log.d(if (this == DebugLogger.MAIN) DebugLogger.tag else "${DebugLogger.tag}: $name", message())
	}
}
