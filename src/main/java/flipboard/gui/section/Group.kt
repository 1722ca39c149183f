/*
 * Builds and scores one page of a section feed: a layout template and the feed items placed into
 * its areas, with a running score used to compare candidate pages. The main constructor walks the
 * template's areas in order and gives each area the highest-scoring unused candidate, using
 * scoreItem and its helpers in the companion. For tweetList templates it can first merge status
 * items into one synthetic "list" item, and a supported pagebox can take over one area. The other
 * constructors build fixed groups: single or multi item, ad, placeholder and pagebox-only pages.
 * Parceling writes the template name, item ids, section remote id, score, pagebox JSON, franchise
 * meta and page type into one Bundle, and the parcel constructor rebuilds items by looking those
 * ids up again.
 */
package flipboard.gui.section

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import flipboard.gui.section.item.ItemView2
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SectionPageTemplate.Area
import flipboard.model.SidebarGroup
import flipboard.model.VendorVerification
import flipboard.service.ActivityUtil
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import json.JsonUtil
import app.ads2.CrashReporter
import res.R
import app.android.util.CommonUtils
import app.ads.getMediaFiles
import app.ads.pickLargestMp4

@Keep
class Group : Parcelable {

	/**
	 * Layout whose areas the items fill. Only its name is parceled, and the parcel constructor
	 * resolves it again through findSectionTemplate, so the name must stay resolvable.
	 */
	val template: SectionPageTemplate

	/**
	 * For the main constructor, items follow the area order, and index 0 may be the synthetic
	 * "list" item holding aggregated tweets.
	 */
	val items: List<FeedItem>

	/**
	 * Written to the parcel as a nested bundle only when non-null, and read back through
	 * FranchiseGroupItem.fromBundle.
	 */
	var franchiseMeta: FranchiseGroupItem? = null

	/**
	 * Marked transient so field-based serialization skips it; parceling keeps only its remoteId.
	 */
	@Transient
	val section: Section?

	var score = 0

	/**
	 * In the main constructor this is kept only when its hints type is in
	 * ActivityUtil.supportedPageboxTypes, otherwise it is null.
	 */
	val pagebox: SidebarGroup?
	var isPageboxUsed = false
		private set
	val pageType: PageType

	var firstItemDisplayNumber = 0

	/**
	 * Ad shown by this group; only set for ad groups.
	 */
	val ad: AdManager.AdHolder?

	@JvmField
	@Transient
	var isBrandSafetyOk: Boolean = false

	/**
	 * Open Measurement (OM) SDK verification properties.
	 */
	var openMeasurementVerification: List<VendorVerification>? = null

	/**
	 * Optional hint that hides the section cover header.
	 */
	var hideHeader = false

	/**
	 * Scores 10 per child in item.items, so an item with 3 children starts at 30. A null child
	 * list leaves the score at 0.
	 */
	constructor(section: Section?, template: SectionPageTemplate, item: FeedItem, pageType: PageType) {
		this.template = template
		this.items = listOf(item)
		val peek = item.items
		if (peek != null) {
			score += peek.size * 10
		}
		this.section = section
		this.pagebox = null
		this.pageType = pageType
		this.franchiseMeta = null
		this.ad = null
	}

	/**
	 * Scores 10 per item, so a 4-item list starts at 30 + 10 = 40? No: it starts at 4 × 10 = 40.
	 */
	constructor(section: Section, template: SectionPageTemplate, item: List<FeedItem>, pageType: PageType) {
		this.template = template
		this.items = item
		score += item.size * 10
		this.section = section
		this.pagebox = null
		this.pageType = pageType
		this.franchiseMeta = null
		this.ad = null
	}

	/**
	 * Constructs a new group around the given template
	 * @param section section to use
	 * @param template template to use
	 * @param availableItems available items
	 * @param pagebox pagebox, if available
	 * @param portrait portrait or landscape?
	 * @param width page width, in pixels
	 * @param height page height, in pixels
	 * @param preserveItemOrderStrictly if set, try to preserve the order of the items as given
	 */
	constructor(section: Section, template: SectionPageTemplate, availableItems: List<FeedItem>, pagebox: SidebarGroup?,
	            portrait: Boolean, width: Int, height: Int, preserveItemOrderStrictly: Boolean) {
		// Areas are filled strictly in order. If an area finds no candidate, the score becomes
		// -100000 and construction returns early, leaving items only partly filled.
		this.template = template
		this.section = section
		this.ad = null

		// Don't use pagebox item unless it is compatible with current template
		this.pagebox = if (pagebox != null && pagebox.getPageboxHints() != null && ActivityUtil.supportedPageboxTypes.contains(pagebox.getPageboxHints().type)) { pagebox } else { null }

		pageType = PageType.REGULAR
		franchiseMeta = null

		// For each area in the template, find the best item
		val items = ArrayList<FeedItem>(20)
		// The group's items field aliases this mutable list, so every add below fills the group
		// directly.
		this.items = items
		// Holds the ids already placed on this page, so no item appears twice.
		val used = HashSet<String>(items.size)

		// Uses the areas for the current orientation. remainingItemCount starts at one per area
		// and later sets how many candidates are considered.
		val areas: MutableList<Area> = ArrayList(template.getAreas(portrait))
		var remainingItemCount = areas.size
		// Set to 1 when area 0 is taken by the tweet list, so the area loop below starts at area
		// 1.
		var tweetListRun: Int = 0

		// Tweet section aggregation
		if (template.tweetList) {
			val metrics = FlipboardManager.instance.resources2.displayMetrics
			// With the default font scale, density equals scaledDensity and this gives 6. A font
			// scale of 1.5 gives 6 / 1.5 = 4. The value is truncated toward zero.
			val minTweetCount = (6 * metrics.density / metrics.scaledDensity).toInt()
			val tweets = ArrayList<FeedItem>(minTweetCount)
			val consideredItems = availableItems

			// Attempt to find a bunch of tweets
			var consideredIndex = 0

			// Scans only the front of the feed, at most three times the target. With a target of
			// 6, that is the first 18 candidates, and the scan stops early once 6 are found.
			while (tweets.size < minTweetCount && consideredIndex < minTweetCount * 3 && consideredIndex < consideredItems.size) {
				val item = consideredItems[consideredIndex]
				if (item.isStatus) {
					tweets.add(item)
				}

				consideredIndex += 1
			}

			// All or nothing: with fewer than minTweetCount statuses, nothing is claimed and area
			// filling starts at area 0.
			if (tweets.size >= minTweetCount) {
				for (tweet in tweets) {
					// Tweets with a null id are not recorded in used.
					val tweetId = tweet.id ?: continue
					used.add(tweetId)
				}

				// Each aggregated tweet adds 1000, so 6 tweets add 6000 and outweigh typical
				// per-area scores.
				score += tweets.size * 1000
				// Claim up to this many tweets for the template
				remainingItemCount--
				remainingItemCount += tweets.size
				// add the tweets as a pseudo-singleton
				val listItem = FeedItem()
				listItem.type = "list"
				listItem.referredByItems = tweets

				// The pseudo-singleton fills area 0. Its type "list" and its referredByItems carry
				// the tweets.
				items.add(listItem)

				tweetListRun = 1
			}
		}

		// Hard limit on the number of relevant candidates
		val considered = availableItems.subList(0, Math.min(remainingItemCount, availableItems.size))
		// The candidate window is the first remainingItemCount feed items. With 4 areas and 6
		// tweets it is 4 - 1 + 6 = 9 items, and the tweets among them are already in used.
		var i = tweetListRun
		while (i < areas.size) {
			val area = areas[i]

			var swap: FeedItem? = null

			// In strict mode only considered[i] is examined (j starts at i and count is i + 1), so
			// area i gets item i or nothing. Otherwise the whole window is scanned.
			var j = if (preserveItemOrderStrictly) i else 0
			val count = if (preserveItemOrderStrictly) Math.min(i + 1, considered.size) else considered.size
			// Find best item amongst unused ones
			var countChecked = 0
			// The swap == null test below makes the first eligible candidate win regardless of
			// this sentinel.
			var scoreMax = Int.MIN_VALUE
			while (j < count) {
				val itemChecked = considered[j]
				j++
				countChecked += 1

				// Albums and groups are never placed by this loop.
				if (itemChecked.isAlbum || itemChecked.isGroup || itemChecked.id in used) { continue }  // Don't use items we've already used

				var scoreSwap = 0

				// If this is a singleton, heavily penalize a pinned notification
				if (areas.size == 1 && itemChecked.pinnedNotification) {
					// A singleton page strongly avoids holding a pinned notification.
					scoreSwap -= 50000
				}

				// Numbered sections prefer items in their original order
				if ((section.meta.numbered || section.contentService2 == "nytimes") && i != countChecked - 1) {
					// In non-strict mode countChecked - 1 is the candidate's index in considered,
					// so every item except considered[i] loses 10000. For example, area 2 strongly
					// prefers considered[2].
					scoreSwap -= 10000
				}

				// If the section wants to do custom positioning, don't care about the template
				if (!section.meta.numbered) {
					// For numbered sections the template fit is not scored, so only the order
					// penalty decides the choice.
					val score = scoreItem(width, height, area, section, itemChecked, portrait, null)
					scoreSwap += score
				}

				// On larger screens with more than one area, big layouts are scored lower
				if (areas.size > 1 && FlipboardManager.instance.isNotPhone) {
					// Image, video and audio items always count as big. Posts count as big when
					// ItemView2 picks FULL_BLEED or IMAGE_TOP at this area's pixel size.
					var bigLayout = false
					if (itemChecked.isImage || itemChecked.isVideo || itemChecked.isAudio) {
						bigLayout = true
					} else if (itemChecked.isPost) {
						// Pixel size uses area.width and area.height, not the orientation-aware
						// getters used in isDeluxe.
						val effectiveWidth = (width * area.width).toInt()
						val effectiveHeight = (height * area.height).toInt()
						// Deluxe means the area sits at the top, spans the full width, and the
						// template has at least three areas.
						val isDeluxe = area.getY(portrait) == 0f && area.getWidth(portrait) == 1f && areas.size >= 3
						val layout = ItemView2.chooseLayout(effectiveWidth, effectiveHeight, effectiveHeight, itemChecked, shouldFullBleedForPhone(itemChecked, area), isDeluxe, false)
						if (layout === ItemView2.Layout2.FULL_BLEED || layout === ItemView2.Layout2.IMAGE_TOP) {
							bigLayout = true
						}
					}

					if (bigLayout) {
						// With four or more areas, a big layout loses only 500 wherever it sits.
						// Otherwise it loses 10000 in area 1 when that area is under a third of
						// the page height, or in any area past 1. With fewer than four areas, area
						// 0 gains 100.
						if (areas.size >= 4) {
							// Apply milder penalties when there are 4 or more areas
							scoreSwap -= 500
						} else if (i == 1 && area.height < 0.33f || i > 1) {
							scoreSwap -= 10000
						}

						// Prefer larger layouts in position 0
						if (!(areas.size >= 4) && i == 0) {
							scoreSwap += 100
						}
					}
				}

				// The comparison is strict, so on a tie the earlier candidate in the window is
				// kept.
				if (swap == null || scoreMax < scoreSwap) {
					scoreMax = scoreSwap
					swap = itemChecked
				}
			}

			var pageboxScore: Int
			// The pagebox competes with the best item for each area until it is placed once.
			if (this.pagebox != null && !isPageboxUsed) {
				// A left-edge area starts at -10000 and any other area at +20000. Areas reaching
				// past 95% of the width get another 20000, so a right column at x = 0.5, width 0.5
				// starts at 40000.
				pageboxScore = if (area.x == 0.0f) -10000 else 20000

				if (area.x + area.width > 0.95) {
					pageboxScore += 20000
				}

				// Desirable areas for pagebox
				val density = FlipboardManager.instance.resources2.displayMetrics.density
				// Converts the area to dp. For example, width 0.5 of 1600 px at density 2 gives
				// 400 dp.
				val wDp = (area.width * width / density).toInt()
				val hDp = (area.height * height / density).toInt()

				when (this.pagebox.getPageboxHints().type) {
					"pageboxList" // Strict requirement for pageboxList
					-> {
						// pageboxList needs 300–500 dp of width and at least 500 dp of height. A
						// short area is penalized hardest (-60000), and over 900 dp tall costs
						// 10000.
						if (wDp < 300) pageboxScore -= 30000
						if (wDp > 500) pageboxScore -= 30000
						if (hDp < 500) pageboxScore -= 60000
						if (hDp > 900) pageboxScore -= 10000
					}
					else // Baseline pagebox requirement
					-> {
						// Other types need an area between 150000 and 450000 dp². For example, 400
						// × 600 = 240000 passes.
						if (wDp * hDp < 150000 || wDp * hDp > 450000) {
							pageboxScore -= 50000
						}
					}
				}

				// When the pagebox wins, a synthetic pagebox item replaces the chosen item. The
				// displaced item stays unused and can still fill a later area.
				if (pageboxScore > scoreMax) {
					val pageboxItem = FeedItem()
					pageboxItem.type = "pagebox"
					pageboxItem.id = this.pagebox.groupId
					pageboxItem.groupId = this.pagebox.groupId
					pageboxItem.sidebarType = this.pagebox.getPageboxHints().type
					swap = pageboxItem
					isPageboxUsed = true
				} else {
					// When the pagebox loses, the area contributes the best item's score.
					pageboxScore = scoreMax
				}
			} else {
				pageboxScore = scoreMax
			}

			// Happens when every candidate in range is used or ineligible, for example 5 areas
			// with only 3 usable candidates fails at area 3. Areas after this one are left empty.
			if (swap == null) {
				score = -100000
				return
			}

			// Sets a floor on each area's contribution, so one hopeless area adds no less than
			// -100000.
			if (pageboxScore < -100000) { pageboxScore = -100000 }
			score += pageboxScore

			items.add(swap)
			val swapId = swap.id
			if (swapId != null) {
				// Recording the id keeps later areas, and a pagebox item by its groupId, from
				// being placed again.
				used.add(swapId)
			}
			i++
		}
	}

	/**
	 * Ad page: holds only the ad's item, has page type AD, and its score stays 0.
	 */
	constructor(section: Section, template: SectionPageTemplate, item: FeedItem, ad: AdManager.AdHolder) {
		this.section = section
		this.template = template
		this.ad = ad
		this.items = listOf(item)
		this.pagebox = null
		this.pageType = PageType.AD
	}

	/**
	 * Placeholder page such as LOADING or NO_CONTENT: the ad template, no section and no items.
	 */
	constructor(type: PageType) {
		this.pageType = type
		this.template = SectionGroupBuilder.getAdTemplate()
		this.section = null
		this.pagebox = null
		this.items = emptyList()
		this.ad = null
	}

	/**
	 * Pagebox-only page: it wraps the pagebox in the same synthetic item the main constructor
	 * builds and marks it used.
	 */
	constructor(section: Section, pagebox: SidebarGroup) {
		this.template = SectionGroupBuilder.getAdTemplate()
		this.section = section
		this.pagebox = pagebox
		this.isPageboxUsed = true
		this.pageType = PageType.REGULAR
		val pageBox = FeedItem()
		pageBox.type = "pagebox"
		pageBox.id = pagebox.groupId
		pageBox.groupId = pagebox.groupId
		pageBox.sidebarType = pagebox.getPageboxHints().type
		items = ArrayList(CommonUtils.listOf<FeedItem>(pageBox))
		ad = null
	}

	/**
	 * Passed to ItemView2.chooseLayout. It is true only when the area or item wants full bleed and
	 * the item can show a full-bleed image at the area's size.
	 */
	private fun shouldFullBleedForPhone(item: FeedItem, area: Area): Boolean {
		return (area.fullBleedPortrait || item.wantsFullPage) && item.canShowFullBleedImage(area.width, area.height)
	}

	/**
	 * Debug text: the template name, the franchise item id or "none", then one tab-prefixed entry
	 * per item with a 1-based index, type, cover title and id.
	 */
	override fun toString(): String {
		val sb = StringBuilder(template.name)
		sb.append("franchise: ")
		sb.append(if ((franchiseMeta == null || franchiseMeta?.feedItem?.id == null)){
			"none"
		} else {
			franchiseMeta?.feedItem?.id
		})
		var i = 0
		for (item in items) {
			sb.append("\tItem ").append(i + 1).append(": ").append(item.type).append(", ").append(SectionCoverUtil.getItemTitle(item)).append(", ").append(item.id)
			i += 1
		}
		return sb.toString()
	}

	/**
	 * Constructor used for creating a group from a parcel.
	 * @param parcel the specified parcel
	 */
	constructor(parcel: Parcel) {
		this.franchiseMeta = null

		// Any missing required key throws IllegalArgumentException, so a malformed parcel fails
		// during unparceling.
		val bundle = parcel.readBundle(Group::class.java.classLoader)
				?: throw IllegalArgumentException("Missing bundle in parcel")

		val templateName = bundle.getString("template")
		val itemIds = bundle.getStringArray("itemIds")
		val id = bundle.getString("sectionId")
		val pageTypeString = bundle.getString("pageType")
				?: throw IllegalArgumentException("Missing page type in parcel")
		// valueOf throws on a name that is not a PageType constant.
		pageType = PageType.valueOf(pageTypeString)

		if (templateName == null || itemIds == null) {
			throw IllegalArgumentException("Not enough information to unparcel group")
		}

		// An unknown template name is reported to CrashReporter along with the name, then thrown.
		val found = FlipboardManager.instance.findSectionTemplate(templateName)
		if (found == null) {
			val e = IllegalArgumentException("Couldn't find template")
			CrashReporter.recordException(e, "Template name was " + templateName)
			throw e
		} else {
			template = found
		}
		val items = ArrayList<FeedItem>(itemIds.size)
		this.items = items
		// A known remote id that is not found gets a placeholder Section. With no id, section
		// stays null and no items are restored.
		var section = FlipboardManager.instance.currentUser.findSectionByRemoteId(id)
		// If not found, use a placeholder section
		if (section == null && id != null) {
			section = Section(id, null, null, null, null, false)
		}
		this.section = section
		this.ad = null

		if (this.section != null) {
			var pageboxItem: FeedItem?
			for (itemId in itemIds) {
				// Items come from the section's current content. The first id not found is filled
				// from the "pageboxItem" JSON, which is then removed, so later misses get nothing.
				pageboxItem = this.section.findItem(itemId)
				if (pageboxItem == null) {
					val pageboxItemString = bundle.getString("pageboxItem")
					if (pageboxItemString != null) {
						pageboxItem = JsonUtil.fromJson(pageboxItemString, FeedItem::class.java)
					}
					bundle.remove("pageboxItem")
				}

				// Ids that cannot be resolved are skipped, so items may be shorter than the
				// parceled id list.
				if (pageboxItem != null) {
					items.add(pageboxItem)
				}
			}
		}

		// getInt returns 0 when the key is absent.
		score = bundle.getInt("score")

		val pageboxString = bundle.getString("pagebox")
		// Read back with JsonUtil.fromJson, so writeToParcel's toString output for the pagebox
		// must be parseable JSON. The ad and isPageboxUsed are not restored.
		this.pagebox = if (pageboxString != null) { JsonUtil.fromJson(pageboxString, SidebarGroup::class.java) } else { null }

		val fmLazyBundle = bundle.getBundle("franchiseMeta")
		if (fmLazyBundle != null) {
			this.franchiseMeta = FranchiseGroupItem.fromBundle(fmLazyBundle)
		}
	}

	/**
	 * Describe the kinds of special objects contained in this Parcelable's marshaled representation
	 * @return a bitmask indicating the set of special object types marshaled by this Parcelable object instance.
	 */
	override fun describeContents(): Int {
		// No special objects such as file descriptors are written, hence 0.
		return 0
	}

	/**
	 * Flatten this object in to a Parcel
	 * @param dest The Parcel in which the object should be written
	 * @param flags Additional flags about how the object should be written
	 * May be 0 or PARCELABLE_WRITE_RETURN_VALUE
	 */
	override fun writeToParcel(dest: Parcel, flags: Int) {
		// Everything goes into one Bundle written with writeBundle. The keys must match those read
		// by the parcel constructor.
		val b = Bundle()
		b.putString("template", template.name)

		// Items with a null type are skipped, and index advances only for written ids, so skipped
		// items leave trailing nulls. For example, [a, untyped, c] becomes [a, c, null].
		val ids = arrayOfNulls<String>(items.size)

		var index = 0
		for (item in items) {
			if (item.type != null) {
				ids[index] = item.id
				index += 1

				if (item.isPagebox) {
					// Each pagebox overwrites this key, so only the last pagebox's JSON is kept.
					b.putString("pageboxItem", item.toString())
				}
			}
		}

		b.putStringArray("itemIds", ids)
		b.putInt("score", score)
		if (section != null) {
			// Without a section the key is absent, and unparceling yields a null section with no
			// items.
			b.putString("sectionId", section.remoteId)
		}
		if (pagebox != null) {
			b.putString("pagebox", pagebox.toString())
		}
		val franchiseMeta = this.franchiseMeta
		if (franchiseMeta != null) {
			b.putBundle("franchiseMeta", franchiseMeta.toBundle())
		}
		b.putString("pageType", pageType.name)

		dest.writeBundle(b)
	}

	/**
	 * Holds size bounds in dp. Every setter clamps its value to the page size passed in, so a
	 * bound can never exceed the page.
	 */
	class SizeConstraints(private val pageWidth: Int, private val pageHeight: Int) {
		/**
		 * minimum width for the item in dp
		 */
		private var minWidth: Int = 0
		/**
		 * minimum height for the item in dp
		 */
		private var minHeight: Int = 0

		private var maxWidth: Int = 0
		private var maxHeight: Int = 0

		fun getMaxHeight(): Int {
			return maxHeight
		}

		fun setMaxHeight(maxHeight: Int) {
			// For example, setMaxHeight(600) on a 500 dp page stores 500.
			this.maxHeight = Math.min(maxHeight, pageHeight)
		}

		fun getMaxWidth(): Int {
			return maxWidth
		}

		fun setMaxWidth(maxWidth: Int) {
			this.maxWidth = Math.min(maxWidth, pageWidth)
		}

		fun getMinHeight(): Int {
			return minHeight
		}

		fun setMinHeight(minHeight: Int) {
			this.minHeight = Math.min(minHeight, pageHeight)
		}

		fun getMinWidth(): Int {
			return minWidth
		}

		fun setMinWidth(minWidth: Int) {
			this.minWidth = Math.min(minWidth, pageWidth)
		}
	}

	/**
	 * AD is set by the ad constructor and REGULAR by the main and pagebox constructors. Other
	 * values arrive through the single-type constructor, the first two constructors or
	 * unparceling.
	 */
	enum class PageType {
		REGULAR,
		LOADING,
		NO_CONTENT,
		AD,
		FAVORITE_COVER
	}

	companion object {

		/**
		 * Required by Parcelable. It delegates to the parcel constructor.
		 */
		@JvmField
		val CREATOR: Parcelable.Creator<Group> = object : Parcelable.Creator<Group> {
			override fun createFromParcel(source: Parcel) = Group(source)

			override fun newArray(size: Int) = arrayOfNulls<Group>(size)
		}

		/**
		 * Assumed ratio of a character's height to its width, used to estimate characters per line.
		 */
		const val HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO = 1.8

		/**
		 * The minimum prominence required for an item to be big enough to be considered as containing an image.
		 */
		private const val MINIMUM_PROMINENCE_TO_CONSIDER_IMAGE = 0.25f

		/**
		 * The minimum prominence required for an item to have its caption considered.
		 */
		private const val MINIMUM_PROMINENCE_TO_CONSIDER_CAPTION = 0.5f

		private const val DEBUG_SCORING = false

		/**
		 * Estimates text extents in dp². Characters per line is width / size / 0.8, lines is
		 * ceil(length / perLine) with at least 1, and the result is lines × width × size ×
		 * scaledDensity / density. For example, at 300 dp and 15 dp text, 25 characters fit per
		 * line, so 60 characters take 3 lines and give 3 × 300 × 15 = 13500.
		 */
		private fun measureTextRange(text: CharSequence, totalWidth: Int, maximumTextSize: Int, minimumTextSize: Int): TextSizeRange {
			val resources = FlipboardManager.instance.resources2
			val metrics = resources.displayMetrics
			val density = metrics.density
			val maxTextSizeDp = (resources.getDimensionPixelSize(maximumTextSize) / density).toInt()
			val minTextSizeDp = (resources.getDimensionPixelSize(minimumTextSize) / density).toInt()
			val charactersPerLineMax = (totalWidth.toFloat() / maxTextSizeDp / 0.8f).toInt()
			val charactersPerLineMin = (totalWidth.toFloat() / minTextSizeDp / 0.8f).toInt()
			val maxHeight = (Math.max(Math.ceil((text.length.toFloat() / charactersPerLineMax).toDouble()).toInt(), 1) * totalWidth.toFloat() * maxTextSizeDp * metrics.scaledDensity / density).toInt()
			val minHeight = (totalWidth.toFloat() * Math.max(Math.ceil((text.length.toFloat() / charactersPerLineMin).toDouble()).toInt(), 1) * minTextSizeDp * metrics.scaledDensity / density).toInt()
			return TextSizeRange(minHeight, maxHeight)
		}

		/**
		 * Estimated minimum and maximum height of a text element.
		 */
		class TextSizeRange constructor(private val minimumTextSizeDp: Int, private val maximumTextSizeDp: Int) {
			fun getMaximumTextSizeDp(): Int {
				return maximumTextSizeDp
			}

			fun getMinimumTextSizeDp(): Int {
				return minimumTextSizeDp
			}
		}

		/**
		 * Here validWidth and validHeight are pixels. A positive diff means the image is wider
		 * than the target box.
		 */
		private fun scoreImageAspect(item: FeedItem, validWidth: Int, validHeight: Int, builder: java.lang.StringBuilder?): Int {
			var toReturn = 0
			val img = item.availableImage
			val idealItemAspect = validWidth.toFloat() / validHeight.toFloat()

			var itemWidth = (img?.original_width?.toFloat() ?: 0f)
			var itemHeight = (img?.original_height?.toFloat() ?: 0f)

			// An image with a zero dimension is treated as 480×320, an aspect of 1.5.
			if (img != null && (img.original_width == 0 || img.original_height == 0)) {
				itemWidth = 480f
				itemHeight = 320f
			}

			if (itemWidth > 0f && itemHeight > 0f) {
				val diff = itemWidth / itemHeight - idealItemAspect

				// The else branch below belongs only to the diff < -0.07 check, so a wide image
				// gets both this penalty and the closeness bonus. With ideal 1.0 and image 1.5,
				// diff is 0.5, giving -100 + 200 = +100.
				if (diff > 0.2) {
					val penalty = -50 / Math.max(0.07, (1 - diff).toDouble())
					toReturn += penalty.toInt()
					addScoreReason(builder, penalty.toInt(), "wrongaspect-too-tall,diff=$diff")
				}
				// A narrower image is punished hard: with diff -0.5 the penalty is -600 / 0.5 =
				// -1200. A near-exact match (diff ≤ 0.07) earns 100 / 0.07 ≈ 1428.
				if (diff < -0.07) {
					val penalty = -600 / Math.max(0.01, (1 + diff).toDouble())
					toReturn += penalty.toInt()
					addScoreReason(builder, penalty.toInt(), "wrongaspect-too-short,diff=$diff")
				} else {
					val adjustedDiff = Math.max(0.07, diff.toDouble())
					toReturn += (100 / adjustedDiff).toInt()
					addScoreReason(builder, (100 / adjustedDiff).toInt(), "aspect,diff=$diff")
				}

				val widthScaleFactor = validWidth / itemWidth
				val heightScaleFactor = validHeight / itemHeight

				// An image that must be upscaled more than three times loses 100 per unit of
				// scale. For example, a 400 px image in a 1600 px box loses 400.
				if (widthScaleFactor > 3 && widthScaleFactor > heightScaleFactor) {
					val reductionFromPixellation = widthScaleFactor * -100
					toReturn += reductionFromPixellation.toInt()
					addScoreReason(builder, reductionFromPixellation.toInt(), "lowQuality")
				} else if (heightScaleFactor > 3) {
					val reductionFromPixellation = heightScaleFactor * -100
					toReturn += reductionFromPixellation.toInt()
					addScoreReason(builder, reductionFromPixellation.toInt(), "lowQuality")
				}
			} else {
				// Items without images are by default bad
				val noImageWeight = Math.max(validWidth, validHeight) * -2
				toReturn += noImageWeight
				addScoreReason(builder, noImageWeight, "noImage")
			}

			return toReturn
		}

		/**
		 * Every item scored here starts at +150. Each dp below a minimum costs 500 and each dp
		 * above a maximum costs 50. For example, width 300 against a minimum of 325 costs 12500,
		 * and height 700 against a maximum of 600 costs 5000.
		 */
		private fun scoreSizeConstraints(idealItemWidth: Int, idealItemHeight: Int, constraints: SizeConstraints, builder: java.lang.StringBuilder?, adType: String?): Int {
			var toReturn = 0

			val base = 150
			addScoreReason(builder, base, "$adType-base")
			toReturn += base

			if (idealItemWidth < constraints.getMinWidth()) {
				// We're too narrow
				val penalty = (idealItemWidth - constraints.getMinWidth()) * 500
				toReturn += penalty
				addScoreReason(builder, penalty, "tooNarrow")
			} else if (idealItemWidth > constraints.getMaxWidth()) {
				// We're too wide
				val penalty = (constraints.getMaxWidth() - idealItemWidth) * 50
				toReturn += penalty
				addScoreReason(builder, penalty, "tooWide")
			}

			if (idealItemHeight < constraints.getMinHeight()) {
				// We're too short
				val penalty = (idealItemHeight - constraints.getMinHeight()) * 500
				toReturn += penalty
				addScoreReason(builder, penalty, "tooShort")
			} else if (idealItemHeight > constraints.getMaxHeight()) {
				// We're too tall
				val penalty = (constraints.getMaxHeight() - idealItemHeight) * 50
				toReturn += penalty
				addScoreReason(builder, penalty, "tooTall")
			}

			return toReturn
		}

		/**
		 * @param sw - current display width in pixels
		 * @param sh - current display height in pixels
		 * @param area - expected position area for the item
		 * @param item - the item under consideration
		 * @param portrait - current display orientation  true = portrait, false = landscape
		 * @param reason optional builder for score reasons
		 * @return the score
		 */
		fun scoreItem(sw: Int, sh: Int, area: Area, section: Section, item: FeedItem, portrait: Boolean, reason: java.lang.StringBuilder?): Int {
			// Adds type-specific bonuses and penalties for placing item in area. The post,
			// magazine native ad, unknown type, no-room and no-height paths return early.
			var score = 0

			var prominence = item.prominence

			// Some sections override the prominence of their items
			val override = section.prominenceOverrideType
			val prominenceFactor: Float
			// Prominence adjustment skips native ads, videos, sections and audio. For example, the
			// "highDensity" override sets 0.3, so the factor is 2 - 0.6 = 1.4, and "lowDensity"
			// sets 0.6, so the factor is 0.9.
			if (!item.isNativeAd() && !item.isVideo && !item.isSection && !item.isAudio) {
				if (override != null) {
					if (override == "highDensity") {
						prominence = 0.3f
					} else if (override == "lowDensity") {
						prominence = 0.6f
					}
				}
				if (prominence > 0.5f) {
					prominenceFactor = 1.5f - prominence
				} else {
					prominenceFactor = 2f - prominence * 2f
				}
			} else {
				prominenceFactor = 1f
			}

			val wFac = area.getWidth(portrait)
			val hFac = area.getHeight(portrait)

			val density = FlipboardManager.instance.resources2.displayMetrics.density

			val prominenceScale = prominenceFactor
			// The factor scales the area's pixel size before scoring. For example, wFac 0.5 on
			// 1080 px with factor 1.4 gives 540 × 1.4 = 756 px, or 252 dp at density 3.
			val itemWidthPx = ((wFac * sw).toInt() * prominenceScale).toInt()
			var itemHeightPx = ((hFac * sh).toInt() * prominenceScale).toInt()
			val pageWidthDp = (sw / density).toInt()
			val pageHeightDp = (sh / density).toInt()
			val validWidthDp = (itemWidthPx.toFloat() / density).toInt()
			val validHeightDp = (itemHeightPx.toFloat() / density).toInt()

			// Returns at once, skipping all type-specific scoring.
			if (validWidthDp <= 0 || validHeightDp <= 0) {
				// Definitely no room
				addScoreReason(reason, -50000, "noRoom")
				return -50000
			}

			// <1 : tall,  >1 : wide
			val itemAspect = itemWidthPx.toFloat() / itemHeightPx.toFloat()

			// The check uses the page height. For example, a 255 dp page loses 1000 + 20 × 10 =
			// 1200.
			val minItemDp = 275
			if (pageHeightDp < minItemDp) {
				val t = -1000 - (minItemDp - pageHeightDp) * 10
				addScoreReason(reason, t, "too narrow")
				score += t
			}

			val fullBleed = portrait && area.fullBleedPortrait || !portrait && area.fullBleedLandscape
			val displayMetrics = FlipboardManager.instance.resources2.displayMetrics

			// A round-up's constraint score is added on top of whichever type-specific branch
			// follows.
			if (item.isRoundUp) {
				val constraints = SizeConstraints(pageWidthDp, pageHeightDp)
				constraints.setMinWidth(320)
				constraints.setMinHeight(480)
				score += scoreSizeConstraints(validWidthDp, validHeightDp, constraints, reason, item.type)
			}

			val captionItem = item.captionItem
			val captionText = captionItem?.text
			// Uses the item's own prominence, not the section override, so highDensity overrides
			// do not suppress captions.
			val considerCaption = captionText != null && !captionText.isBlank() && item.prominence >= MINIMUM_PROMINENCE_TO_CONSIDER_CAPTION

			// Statuses are scored only by aspect and text fit, not by image size.
			if (item.isStatus) {
				// Preferred aspect, no factor for size
				if (itemAspect > 1.2f) {
					addScoreReason(reason, 200, "wide")
					score += 200
				}
				if (itemAspect < 0.8f) {
					addScoreReason(reason, -200, "tall")
					score -= 200
				}

				// We unwrap this status if it is a reference
				val target = item.findOriginal()

				// Tweets sized using their text only
				var cs: CharSequence? = target.plainText
				// Falls back to the first URL when there is no text.
				if (cs == null || cs.length == 0) {
					cs = target.urls?.firstOrNull()
				}

				if (cs != null) {
					val range = measureTextRange(cs, validWidthDp, R.dimen.text_font_size_one_step_smaller, R.dimen.text_font_size_caption)
					val minimumTextSizeDp = range.getMinimumTextSizeDp()
					val maximumTextSizeDp = range.getMaximumTextSizeDp()
					// Subtracts fixed chrome: 50 and 60 always, 15 for a retweet attribution, 90
					// for a double-chin attribution. For example, 400 dp becomes 290 dp.
					var availableHeight = validHeightDp - 50
					if (target.hasRetweetAttribution()) {
						availableHeight -= 15
					}
					availableHeight -= 60
					if (item.hasDoubleChinAttribution()) {
						availableHeight -= 90
					}

					val commentary = captionItem?.text

					var captionTextSizeMin = 0
					var captionTextSizeMax = 0
					if (considerCaption && commentary != null) {
						val captionRange = measureTextRange(commentary, validWidthDp, R.dimen.text_font_size_two_step_smaller, R.dimen.text_font_size_caption)
						captionTextSizeMin = captionRange.getMinimumTextSizeDp()
						captionTextSizeMax = captionRange.getMaximumTextSizeDp()
					}

					val padding = FlipboardManager.instance.resources2.getDimensionPixelSize(R.dimen.divider_line_width) / density

					val validAreaDp = Math.max(availableHeight - (padding * 2).toInt(), 1) * validWidthDp

					// This is integer division before conversion. For example, 87000 / 13500 gives
					// 6, so the penalty is -10 × 6^1.1 ≈ -71. Capping at 100 limits the penalty to
					// about -1584.
					val terseness = (validAreaDp / (maximumTextSizeDp + captionTextSizeMax)).toFloat()

					if (terseness >= 4f) {
						val val1 = -10 * Math.pow(Math.min(terseness, 100f).toDouble(), 1.1)
						addScoreReason(reason, val1.toInt(), "tooBig")
						score += val1.toInt()
					}

					// When the smallest text nearly fills the area, 1500 × ratio is subtracted.
					// For example, ratio 0.9 gives -1350.
					val ratio = (minimumTextSizeDp.toFloat() + captionTextSizeMin) / validAreaDp
					if (ratio > 0.8) {
						val iterScore = (-1500 * ratio).toInt()
						score += iterScore
						addScoreReason(reason, iterScore, "tooSmall")
					}
				} else {
					// A status with neither text nor a URL is strongly avoided.
					score -= 10000
					addScoreReason(reason, -10000, "noContent")
				}
			} else {
				val strippedTitle = item.strippedTitle
				val plainText = item.primaryItem.plainText

				// The branch value becomes sizeScore and is added at the end. Branches that return
				// skip that addition.
				val sizeScore: Int = when {
					// Removes the space taken by attribution, title and text from the pixel height
					// before judging image aspect. Full bleed gives 54 dp back.
					item.isImage -> {
						if (item.hasDoubleChinAttribution()) {
							itemHeightPx -= (90 * density).toInt()
						}
						if (strippedTitle != null) {
							val titleTextSize = if (FlipboardManager.instance.isTabletDevice) { R.dimen.text_font_size_subheading } else { R.dimen.text_font_size_two_step_smaller }
							val dimension = FlipboardManager.instance.resources2.getDimensionPixelSize(titleTextSize)
							// For example, 756 px × 1.8 / 42 px text gives 32 characters per line,
							// so a 70-character title takes 3 lines and removes 126 px.
							val chPerLine = (itemWidthPx * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO / dimension).toInt()
							itemHeightPx -= Math.ceil((strippedTitle.length.toFloat() / chPerLine).toDouble()).toInt() * dimension
						}
						if (plainText != null) {
							val dimension = FlipboardManager.instance.resources2.getDimensionPixelSize(R.dimen.item_text_size)
							val chPerLine = (itemWidthPx * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO / dimension).toInt()
							itemHeightPx -= Math.ceil((plainText.length.toFloat() / chPerLine).toDouble()).toInt() * dimension
						}
						if (fullBleed && item.canShowFullBleedImage(wFac, hFac)) {
							addScoreReason(reason, 250, "full")
							score += 250
							itemHeightPx += (54 * density).toInt()
						}
						scoreImageAspect(item, itemWidthPx, itemHeightPx, reason)
					}
					// Posts compare the estimated content area with the available area and return
					// from here.
					item.isPost -> {
						val imgItem = item.availableImage
						addScoreReason(reason, 150, "post-base")
						score += 150
						if (fullBleed && item.canShowFullBleedImage(wFac, hFac)) {
							addScoreReason(reason, 100, "full")
							score += 100
						}

						var titleMinArea = 0
						var titleMaxArea = 0
						if (strippedTitle != null) {
							val titleSizeDp = (FlipboardManager.instance.resources2.getDimensionPixelSize(R.dimen.post_title_text_size) / density).toInt()
							val titleMaxRes = if (FlipboardManager.instance.isTabletDevice) R.dimen.post_title_text_size_max_tablet else R.dimen.post_title_text_size_max
							val titleMaxSizeDp = (FlipboardManager.instance.resources2.getDimensionPixelSize(titleMaxRes) / density).toInt()
							val lineWidth = validWidthDp * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO
							// For example, width 300 dp gives a line width of 540. With 20 dp
							// text, 27 characters fit per line, so a 60-character title takes 3
							// lines and its minimum area is 3 × 300 × 20 = 18000.
							val titleLines = Math.ceil((strippedTitle.length.toFloat() / (lineWidth / titleSizeDp).toInt()).toDouble()).toInt()
							val widthDp = validWidthDp.toFloat()
							titleMinArea = (titleLines * widthDp * titleSizeDp * displayMetrics.scaledDensity / density).toInt()
							titleMaxArea = (widthDp * Math.ceil((strippedTitle.length.toFloat() / (lineWidth / titleMaxSizeDp).toInt()).toDouble()).toInt()
									* titleMaxSizeDp * displayMetrics.scaledDensity / density).toInt()
						}

						var excerpt = item.strippedExcerptText
						if (excerpt == null) {
							excerpt = plainText
						}
						var excerptMaxArea = 0
						var excerptMinArea = 0
						if (excerpt != null) {
							val excerptSizeDp = (FlipboardManager.instance.resources2.getDimensionPixelSize(R.dimen.post_excerpt_text_size) / density).toInt()
							val lineWidth = validWidthDp * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO
							val excerptLines = Math.ceil((excerpt.length.toFloat() / (lineWidth / excerptSizeDp).toInt()).toDouble()).toInt()
							val widthDp = validWidthDp.toFloat()
							excerptMinArea = (excerptLines * widthDp * excerptSizeDp * displayMetrics.scaledDensity / density).toInt()
							val lineHeightDp = (FlipboardManager.instance.resources2.getDimensionPixelSize(R.dimen.text_font_size_body_extra_small) / density).toInt()
							// The maximum excerpt allows 2 lines on phones with an image,
							// otherwise 5, and never more lines than lineWidth / lineHeight.
							val maxLines = if (!FlipboardManager.instance.isTabletDevice && imgItem != null) 2 else 5
							excerptMaxArea = (Math.min(maxLines, (lineWidth / lineHeightDp).toInt()).toFloat() * lineHeightDp * widthDp
									* displayMetrics.scaledDensity / density).toInt()
						}

						var contentArea = titleMinArea + excerptMinArea
						// Large enough items with a valid image add at least 240000 dp². The ratio
						// imageWidth / original_width uses integer division.
						if (imgItem != null && imgItem.hasValidDimensions() && prominence > MINIMUM_PROMINENCE_TO_CONSIDER_IMAGE) {
							val imageWidth = Math.min(itemWidthPx, imgItem.original_width * 2)
							val imageArea = imageWidth.toDouble() * (imageWidth / imgItem.original_width * imgItem.original_height)
							val densityDouble = density.toDouble()
							contentArea += Math.max((imageArea / densityDouble / densityDouble).toInt(), 240000)
						}

						val showsPrimaryItem = prominence >= 0.5f && item.primaryItem !== item
						val hasAttribution = item.hasDoubleChinAttribution() || showsPrimaryItem
						var availableHeightDp = validHeightDp
						var captionMax = 0
						var captionMin = 0
						// On non-phones, attribution reserves 100 dp, plus 80 for a double chin
						// and 140 for a service item with text. Captions are measured only in this
						// case.
						if (FlipboardManager.instance.isNotPhone && hasAttribution) {
							availableHeightDp = validHeightDp - 100
							if (item.hasDoubleChinAttribution()) {
								availableHeightDp -= 80
							}
							if (item.hasServiceItem() && plainText != null && !plainText.isBlank()) {
								availableHeightDp -= 140
							}
							val commentary = captionItem?.text
							if (considerCaption && commentary != null) {
								val captionRange = measureTextRange(commentary, validWidthDp, R.dimen.text_font_size_two_step_smaller, R.dimen.text_font_size_caption)
								captionMin = captionRange.getMinimumTextSizeDp()
								captionMax = captionRange.getMaximumTextSizeDp()
							}
						}

						val availableArea = (validWidthDp * availableHeightDp).toFloat()
						val terseness = availableArea / (contentArea.toFloat() + captionMax)

						// Beyond 1000 dp in either direction, each extra dp costs 100.
						val widthExtent = validWidthDp - 1000
						if (widthExtent > 0) {
							val penalty = widthExtent * -100
							score += penalty
							addScoreReason(reason, penalty, "tooWide($widthExtent)")
						}
						val heightExtent = validHeightDp - 1000
						if (heightExtent > 0) {
							val penalty = heightExtent * -100
							score += penalty
							addScoreReason(reason, penalty, "tooTall($heightExtent)")
						}

						// An area consumed entirely by attribution is ruled out.
						if (availableHeightDp <= 0) {
							score -= 100000
							addScoreReason(reason, -100000, "noHeight")
							return score
						}

						// A terseness at or above 1 means the content fits with room to spare.
						// Each unit above 1 costs 500, capped at 18 units (-9000). For example,
						// terseness 3 gives -1000.
						if (terseness >= 1f) {
							val penalty = (-500 * Math.min(terseness - 1, 18f)).toInt()
							score += penalty
							addScoreReason(reason, penalty, "tooBig($terseness)")
						} else {
							// Otherwise, fill is estimated from the maximum text size plus a fixed
							// image allowance.
							val textArea = (titleMaxArea + excerptMaxArea).toFloat()
							val withImage = if (item.imageUrl != null && prominence > MINIMUM_PROMINENCE_TO_CONSIDER_IMAGE) {
								textArea + (if (FlipboardManager.instance.isTabletDevice) 87500f else 55000f)
							} else {
								textArea
							}
							val fill = (withImage + captionMin) / availableArea
							// A fill below 0.5 adds no penalty.
							if (!(fill.toDouble() >= 0.5)) {
								return score
							}
							// For example, fill 1.0 gives -100 / 0.3 ≈ -333. A fill of about 1.242
							// or more hits the -10000 floor of the divisor.
							val penalty = (-100 / Math.max(1.5 - fill.toDouble() * 1.2, 0.01)).toInt()
							score += penalty
							addScoreReason(reason, penalty, "tooSmall($fill)")
						}
						return score
					}
					item.isVideo -> {
						// Video fits best in 325–450 dp width and 400–600 dp height, each clamped
						// to the page.
						val constraints = SizeConstraints(pageWidthDp, pageHeightDp)
						constraints.setMinWidth(325)
						constraints.setMinHeight(400)
						constraints.setMaxWidth(450)
						constraints.setMaxHeight(600)

						scoreSizeConstraints(validWidthDp, validHeightDp, constraints, reason, item.type)
					}
					item.isAudio -> {
						val constraints = SizeConstraints(pageWidthDp, pageHeightDp)
						constraints.setMinWidth(300)
						constraints.setMinHeight(450)
						constraints.setMaxWidth(450)
						constraints.setMaxHeight(600)

						scoreSizeConstraints(validWidthDp, validHeightDp, constraints, reason, item.type)
					}
					item.isSection -> {
						val constraints = SizeConstraints(pageWidthDp, pageHeightDp)
						constraints.setMinWidth(300)
						constraints.setMinHeight(if (FlipboardManager.instance.isTabletDevice) 500 else 450)
						constraints.setMaxWidth(450)
						constraints.setMaxHeight(600)

						scoreSizeConstraints(validWidthDp, validHeightDp, constraints, reason, item.type)
					}
					// A null flintAd or the "magazine" sub type scores the wrapped content item
					// instead. Both native ad paths throw when refersTo is null.
					item.isNativeAd() -> {
						val flintAd = item.flintAd
						if (flintAd == null || flintAd.sub_type == "magazine") {
							// Score the inner content item instead
							val contentItem = item.refersTo ?: throw IllegalStateException("Missing content item for native ad")

							// This replaces the score built so far, so earlier additions such as
							// the short-page penalty are dropped.
							val subitemScore = 100 + scoreItem(sw, sh, area, section, contentItem, portrait, reason)
							score = subitemScore

							addScoreReason(reason, 100, "native ad")

							// Below 290 dp height, each missing dp costs 50.
							val nativeAdTileMinHeight = 290
							if (validHeightDp < nativeAdTileMinHeight) {
								val nuke = (validHeightDp - nativeAdTileMinHeight) * 50
								score += nuke
								addScoreReason(reason, nuke, "tooSmall nativeAd")
							}
							return score
						}

						// Starting bounds are 300–450 dp wide and 305–450 dp tall. The height
						// bounds are then rebuilt from the media height at this width.
						val constraints = SizeConstraints(pageWidthDp, pageHeightDp)
						constraints.setMinWidth(300)
						constraints.setMinHeight(300 + 5)
						constraints.setMaxWidth(450)
						constraints.setMaxHeight(450)

						val contentItem = item.refersTo ?: throw IllegalStateException("Missing content item for native ad")
						val image = contentItem.availableImage
						var excerpt = contentItem.strippedExcerptText
						if (excerpt == null) {
							excerpt = contentItem.subtitle
						}

						var excerptHeight = 0
						if (excerpt != null && excerpt.isNotEmpty()) {
							val lineHeight = (FlipboardManager.instance.resources2.getDimensionPixelSize(R.dimen.text_font_size_body_extra_small) / density).toInt()
							val charsPerLine = (validWidthDp * HEURISTIC_FACTOR_CHARACTER_HEIGHT_TO_WIDTH_RATIO / lineHeight).toInt() // number of characters that can fit in a line
							val lines = Math.ceil((excerpt.length.toFloat() / charsPerLine).toDouble()).toInt()

							excerptHeight = lineHeight * lines
						}

						if (image != null && image.aspectRatio() > 0f) {
							// For example, width 300 with aspect 1.5 gives 200. A 2-line, 14 dp
							// excerpt adds 28, for bounds of 378–528, clamped to page height.
							val height = (validWidthDp / image.aspectRatio()).toInt()
							constraints.setMinHeight(height + 150 + excerptHeight)
							constraints.setMaxHeight(height + 300 + excerptHeight)
						} else {
							val mediaContent = contentItem.dfpMediaContent
							if (mediaContent != null && mediaContent.hasVideoContent()) {
								// A video aspect of 0 falls back to 1.77.
								val idealAspect = if (mediaContent.aspectRatio == 0f) 1.77f else mediaContent.aspectRatio
								val height = (validWidthDp / idealAspect).toInt()
								constraints.setMinHeight(height + 150 + excerptHeight)
								constraints.setMaxHeight(height + 300 + excerptHeight)
							}
						}
						scoreSizeConstraints(validWidthDp, validHeightDp, constraints, reason, item.type)
					}
					item.isRateMe -> {
						val constraints = SizeConstraints(pageWidthDp, pageHeightDp)
						constraints.setMinWidth(360)
						constraints.setMinHeight(310)
						constraints.setMaxWidth(600)
						constraints.setMaxHeight(380)

						scoreSizeConstraints(validWidthDp, validHeightDp, constraints, reason, item.type)
					}
					// Without usable VAST media, the bounds are 300–450 dp by 450–600 dp.
					item.isVideoAd() -> {
						val constraints = SizeConstraints(pageWidthDp, pageHeightDp)
						constraints.setMinWidth(300)
						constraints.setMinHeight(450)
						constraints.setMaxWidth(450)
						constraints.setMaxHeight(600)

						if (item.vast != null) {
							val mediaFile = item.vast.getMediaFiles().pickLargestMp4()
							// Width bounds are capped at the area width, so a narrow area is not
							// counted as too narrow. Height follows the video aspect: 1280×720 at
							// 400 dp gives 225, with up to 375 allowed.
							if (mediaFile != null && mediaFile.width > 0 && mediaFile.height > 0) {
								constraints.setMinWidth(Math.min(validWidthDp, 300))
								constraints.setMaxWidth(Math.min(validWidthDp, 450))

								constraints.setMinHeight(mediaFile.height * validWidthDp / mediaFile.width)
								// Allow 150dp of extra margin
								constraints.setMaxHeight(mediaFile.height * validWidthDp / mediaFile.width + 150)
							}
						}

						scoreSizeConstraints(validWidthDp, validHeightDp, constraints, reason, item.type)
					}
					// A known ad size replaces the height bounds with its height plus 50 to 100
					// dp.
					item.isMraidAd -> {
						val constraints = SizeConstraints(pageWidthDp, pageHeightDp)
						constraints.setMinWidth(300)
						constraints.setMinHeight(300)
						constraints.setMaxWidth(360)
						constraints.setMaxHeight(350)

						val size = item.size
						if (size != null) {
							constraints.setMinHeight(size.height + 50)
							constraints.setMaxHeight(size.height + 100)
						}
						scoreSizeConstraints(validWidthDp, validHeightDp, constraints, reason, item.type)
					}
					// Bounds come from the item's own DFP size range, with 50 dp added to both
					// heights.
					item.isMraidAdx -> {
						val constraints = SizeConstraints(pageWidthDp, pageHeightDp)
						constraints.setMinWidth(item.minDfpAdWidth)
						constraints.setMinHeight(item.minDfpAdHeight + 50)
						constraints.setMaxWidth(item.maxDfpAdWidth)
						constraints.setMaxHeight(item.maxDfpAdHeight + 50)

						scoreSizeConstraints(validWidthDp, validHeightDp, constraints, reason, item.type)
					}
					else -> {
						// Any type not matched above is strongly avoided, and scoring returns
						// here.
						score -= 10000
						addScoreReason(reason, -10000, "unknown item type")
						return score
					}
				}
				// Adds the branch score for the image, video, audio, section, non-magazine native
				// ad, rate-me and ad types.
				score += sizeScore
			}
			return score
		}

		fun addScoreReason(builder: java.lang.StringBuilder?, score: Int, reason: String) {
			// Score reasons are not collected.
		}
	}
}
