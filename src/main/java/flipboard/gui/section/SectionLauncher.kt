/*
 * Opens a Section, first resolving or building it through the companion factories. Several
 * factories reuse the current user's section with the same remote id and otherwise register a new
 * one as a temp section. fromValidSectionLink instead builds from the link without that lookup.
 * When an ad referred the open, applyAd writes its id, type name, referring section id and metrics
 * onto the section. buildIntent turns the section into an Intent, sending users who lack an
 * account for a known service to the login screen instead.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import app.usage.UsageEvents

/**
 * The private constructor means only the companion factories create launchers, each wrapping the
 * Section its factory chose.
 */
class SectionLauncher private constructor(private val section: Section) {
	/**
	 * The section's remoteId is also checked as a service name. If FlipboardManager knows that
	 * service and the current user has no account for it, the ServiceLoginActivity intent carries
	 * only the service and navFrom. In that case feedType, title, flag, filter and configureIntent
	 * are all ignored.
	 */
	@JvmOverloads
	fun buildIntent(
		context: Context,
		navFrom: String,
		feedType: String? = null,
		title: String? = null,
		flag: Boolean = false,
		filter: UsageEvent.Filter? = null,
		configureIntent: ((Intent) -> Unit)? = null,
	): Intent {
		val sectionId = section.remoteId
		val intent: Intent

		if (FlipboardManager.instance.isServiceKnown(sectionId) &&
			!FlipboardManager.instance.currentUser.hasAccountForService(sectionId)
		) {
			intent = Intent(context, ServiceLoginActivity::class.java)
			intent.putExtra("service", sectionId)
			intent.putExtra("extra_usage_login_opened_from", navFrom)
		} else {
			intent = SectionActivity.createIntent(
				context,
				sectionId,
				navFrom,
				feedType,
				title,
				flag,
				filter,
			)
			// The extra is set to false only when the calling activity itself was not launched by
			// Flipboard. Non-activity contexts leave it unset.
			if (context is FlipboardActivity && !context.launchedByFlipboard) {
				intent.putExtra("launched_by_flipboard_activity", false)
			}
			// configureIntent runs after every extra above is set, so it can override them. It is
			// never run for the login intent.
			configureIntent?.invoke(intent)
		}
		return intent
	}

	/**
	 * Arguments are remapped: sectionTitle becomes buildIntent's feedType, sectionService its
	 * title and showKeyboard its flag.
	 */
	@JvmOverloads
	fun open(
		context: Context,
		navFrom: String,
		sectionTitle: String? = null,
		sectionService: String? = null,
		showKeyboard: Boolean = false,
		filter: UsageEvent.Filter? = null,
		configureIntent: ((Intent) -> Unit)? = null,
	) {
		context.startActivity(
			buildIntent(
				context = context,
				navFrom = navFrom,
				feedType = sectionTitle,
				title = sectionService,
				flag = showKeyboard,
				filter = filter,
				configureIntent = configureIntent,
			),
		)
	}

	/** Same as [open]. */
	@JvmOverloads
	fun launch(
		context: Context,
		navFrom: String,
		sectionTitle: String? = null,
		sectionService: String? = null,
		showKeyboard: Boolean = false,
		filter: UsageEvent.Filter? = null,
		configureIntent: ((Intent) -> Unit)? = null,
	) = open(context, navFrom, sectionTitle, sectionService, showKeyboard, filter, configureIntent)

	companion object Factory {
		/** This factory, for callers that name it explicitly. */
		val factory: Factory get() = this

		@JvmStatic
		fun fromSectionLink(sectionLink: FeedSectionLink): SectionLauncher = fromFeedSectionLink(sectionLink)

		@JvmStatic
		fun fromSectionLinkWithAd(sectionLink: FeedSectionLink, referringAd: Ad?, referringSection: Section?): SectionLauncher =
			fromFeedSectionLink(sectionLink, referringAd, referringSection)

		fun fromLink(sectionLink: ValidSectionLink): SectionLauncher = fromValidSectionLink(sectionLink)

		// fromSectionId and fromRemoteId behave the same; only fromSectionId is exposed as a
		// static method to Java.
		@JvmStatic
		@JvmOverloads
		fun fromSectionId(sectionId: String, feedType: String? = null, title: String? = null, service: String? = "flipboard", imageUrl: String? = null): SectionLauncher =
			fromSectionWithUsage(sectionId, feedType, title, service, imageUrl)

		@JvmOverloads
		fun fromRemoteId(sectionId: String, feedType: String? = null, title: String? = null, service: String? = "flipboard", imageUrl: String? = null): SectionLauncher =
			fromSectionWithUsage(sectionId, feedType, title, service, imageUrl)

		@JvmStatic
		fun fromSectionWithAd(sectionId: String, feedType: String?, title: String?, service: String?, imageUrl: String?, referringAd: Ad?, referringSection: Section?): SectionLauncher =
			fromSectionWithUsage(sectionId, feedType, title, service, imageUrl, referringAd, referringSection)

		// If the current user already has a section with this id, that section is used and title,
		// sidebar and items are ignored. Otherwise a new Section is built from them and
		// fromSection registers it as temp.
		@JvmOverloads
		fun fromFeedItems(
			sectionId: String,
			feedType: String?,
			title: String,
			sidebar: List<SidebarGroup>?,
			items: List<FeedItem> = emptyList(),
		): SectionLauncher {
			val section = FlipboardManager.instance.currentUser.findSectionByRemoteId(sectionId)
			return fromSection(
				section = section ?: Section(sectionId, feedType, title, items, sidebar),
			)
		}

		@JvmStatic
		@JvmOverloads
		fun fromFeedSectionLink(
			sectionLink: FeedSectionLink,
			referringAd: Ad? = null,
			referringSection: Section? = null,
		): SectionLauncher {
			// The !! throws NullPointerException when the link cannot be converted to a
			// ValidSectionLink.
			return fromValidSectionLink(
				sectionLink = sectionLink.toValidSectionLink()!!,
				referringAd = referringAd,
				referringSection = referringSection,
			)
		}

		// Reuses the user's section with the TOC entry's remoteid, or builds one from the entry
		// and adds it as a temp section.
		fun fromTocSection(tocSection: TocSection): SectionLauncher {
			val currentUser = FlipboardManager.instance.currentUser
			var section = currentUser.findSectionByRemoteId(tocSection.remoteid)
			if (section == null) {
				section = Section(tocSection)
				currentUser.addTempSection(section)
			}
			return SectionLauncher(section)
		}

		@JvmStatic
		@JvmOverloads
		fun fromSectionWithUsage(
			sectionId: String,
			feedType: String? = null,
			title: String? = null,
			service: String? = "flipboard",
			imageUrl: String? = null,
			referringAd: Ad? = null,
			referringSection: Section? = null,
			additionalUsage: Map<String, Any>? = null,
		): SectionLauncher {
			// The ad and additionalUsage are written onto whatever section getOrCreateSection
			// returns, including one the user may already hold.
			val currentUser = FlipboardManager.instance.currentUser
			val section = currentUser.getOrCreateSection(
				sectionId,
				feedType,
				title,
				service,
				imageUrl,
				false,
			)
			applyAd(section, referringAd, referringSection)
			section.setExtras(additionalUsage)
			return SectionLauncher(section)
		}

		// Records the referring ad, if any, on the section being opened.
		private fun applyAd(section: Section, ad: Ad?, referringSection: Section?) {
			if (ad != null) {
				// The ad id goes into numItems, its type name into contentKey and the referring
				// section's id into cursor. With no ad nothing changes, and a null
				// referringSection leaves cursor as it was.
				section.numItems = ad.ad_id
				section.contentKey = UsageEvents.adTypeName(ad)
				if (referringSection != null) {
					section.cursor = referringSection.remoteId
				}
				section.adMetrics = ad.metricValues
			}
		}

		fun fromSearchResultItem(searchResultItem: SearchResultItem): SectionLauncher {
			val currentUser = FlipboardManager.instance.currentUser
			// The lookup key is remoteid converted with toString. On a miss, a section built from
			// the search result is added as temp.
			var section = currentUser.findSectionByRemoteId(searchResultItem.remoteid.toString())
			if (section == null) {
				section = Section(searchResultItem)
				currentUser.addTempSection(section)
			}
			return SectionLauncher(section)
		}

		@JvmStatic
		fun fromContentDrawerItem(sectionItem: ContentDrawerListItemSection): SectionLauncher {
			val currentUser = FlipboardManager.instance.currentUser
			// Same lookup-or-register pattern as fromSearchResultItem, here for content drawer
			// entries.
			var section = currentUser.findSectionByRemoteId(sectionItem.remoteid.toString())
			if (section == null) {
				section = Section(sectionItem)
				currentUser.addTempSection(section)
			}
			return SectionLauncher(section)
		}

		// Unlike the other factories, this one neither looks up nor registers the section with the
		// current user; it only applies the ad.
		fun fromValidSectionLink(
			sectionLink: ValidSectionLink,
			referringAd: Ad? = null,
			referringSection: Section? = null,
		): SectionLauncher {
			val section = Section.fromSectionLink(sectionLink)
			applyAd(section, referringAd, referringSection)
			return SectionLauncher(section)
		}

		// The section is registered as temp only when no section with its remoteId exists. The
		// launcher wraps the instance passed in, even when a different instance was found.
		@JvmStatic
		fun fromSection(section: Section): SectionLauncher {
			val currentUser = FlipboardManager.instance.currentUser
			if (currentUser.findSectionByRemoteId(section.remoteId) == null) {
				currentUser.addTempSection(section)
			}
			return SectionLauncher(section)
		}
	}
}
