package flipboard.model

import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit

import flipboard.model.BaseFavorites

class ConfigSetting : BaseFavorites() {
    val AppRatingBriefingURL = "market://details?id=flipboard.boxer.app"
    @SerializedName("AppRatingURL") var appRatingURL: String? = null
        private set
    @SerializedName("AppDownloadURL") var appDownloadURL: String? = null
        private set
    @SerializedName("AppLatestVersion") var appLatestVersion: String? = null
        private set
    @SerializedName("AppMinimumVersion") var appMinimumVersion: String? = null
        private set
    @SerializedName("JiraBaseURL") val jiraBaseUrl: String? = null
    val AppDownloadUrlForShareMagazine = "https://pglink.example/JV3P8v"
    val AppDownloadUrlForSharePackage = "https://pglink.example/m4vBFA"
    val AppDownloadUrlForShareItem = "https://pglink.example/q2c-.t"
    val InvalidateSessionWhenUserLogsOut = true

    /**
     * The number of items fetched initially for a remote section
     */
    val FeedFetchInitialItemCount = 10

    /**
     * The default number of items to fetch when a 'load more' operation is initiated
     */
    val FeedFetchLoadMoreItemCount = 20

    /**
     * The maximum number of favorites that can exist.
     */
    @SerializedName("MaxFavoritesCount") val maxFavoritesCount = 10

    /**
     * The maximum number of items that can be saved.
     */
    @SerializedName("MaxSavedItemCount") val maxSavedItemCount = 30

    /**
     * How old a section's current item/page should be before it is no longer restored on app open.
     */
    @SerializedName("MaxStateRestoreAgeSeconds") val maxStateRestoreAgeSeconds = TimeUnit.HOURS.toSeconds(18)

    /**
     * Null rather than empty when the config omits it.
     */
    var Pins: List<PinWrapper>? = null
        private set

    @SerializedName("TermsOfUseURLString") val termsOfUseURLString = ""

    @SerializedName("PrivacyPolicyURLString") val privacyPolicyURLString = ""
    @SerializedName("CopyrightUrl") val copyrightUrl = "https://about.pagefold.example/copyright/?fromApp=true"
    @SerializedName("TrademarkUrl") val trademarkUrl = "https://about.pagefold.example/trademark/?fromApp=true"
    @SerializedName("AccountHelpURLString") val accountHelpURLString = "https://accounts.pagefold.example/accounts/help"

    var PushNotificationSettings: List<String>? = null
        private set

    var PushNotificationSettingsDefaults: Map<String, Any>? = null
        private set

    @SerializedName("PushNotificationSettingsGrouped") var pushNotificationSettingsGrouped: PushNotificationSettingInfo? = null
        private set

    /**
     * Minimum account password length for a user.
     */
    val PasswordMinLength = 8

    /**
     * A list of UIDs representing users who should not be shown the user support link.
     */
    val UserSupportBlackList: List<String> = listOf("1506401209")

    /**
     * The value, in days, to delay prompting a user to confirm an email address.
     */
    val confirmEmailPromptDelayDays = 7

    /**
     * The amount of tolerable difference between the original aspect ratio of an image and the full bleed ratio.
     */
    @SerializedName("ImageMaxFullBleedRatioDifference") val imageMaxFullBleedRatioDifference = 0.5f

    /**
     * Holds the same domains as muteImmuneDomainList, but it is a separate list. Changing one does
     * not change the other.
     */
    val ImageAttributionDomainBlacklist: List<String> = listOf("pglink.example", "pagefold.example")

    /**
     * Domains that are immune to muting behaviors
     */
    @SerializedName("MuteImmuneDomainList") val muteImmuneDomainList: List<String> = listOf("pglink.example", "pagefold.example")

    val showThanksForNonSamsungDevices = true
    /**
     * Defaults to false, while showThanksForNonSamsungDevices above defaults to true.
     */
    var showThanks = false
        private set

    /**
     * Groups built with only a subhead carry no remote id. Entries with a remote id come first.
     */
    @SerializedName("FlipboardTvHomeContents") val flipboardTvHomeContents: List<FlipboardTvContentGroup> = listOf(
        FlipboardTvContentGroup("thanks/editorsPicks"),
        FlipboardTvContentGroup("thanks/foryou"),
        FlipboardTvContentGroup("thanks/trending"),
        FlipboardTvContentGroup(subhead = ""),
        FlipboardTvContentGroup(subhead = "Publishers")
    )
    /**
     * Same order as flipboardTvHomeContents but without "thanks/foryou". Keep the two lists in
     * step when adding or reordering groups.
     */
    @SerializedName("FlipboardTvHomeContentsNoSub") val flipboardTvHomeContentsNoSub: List<FlipboardTvContentGroup> = listOf(
        FlipboardTvContentGroup("thanks/editorsPicks"),
        FlipboardTvContentGroup("thanks/trending"),
        FlipboardTvContentGroup(subhead = ""),
        FlipboardTvContentGroup(subhead = "Publishers")
    )
    @SerializedName("FlipboardTvLocalRemoteId") val flipboardTvLocalRemoteId = "thanks/local"
    @SerializedName("FlipboardTVMaxItemsToShow") val flipboardTVMaxItemsToShow = 7

    /**
     * List of facebook permissions that we always ask for during single sign on
     */
    val FacebookSingleSignOnReadPermissions = "public_profile,email,user_friends,user_photos,user_likes"

    @SerializedName("PhotoSaveDomainBlacklist") val photoSaveDomainBlacklist: List<String> = listOf("www.500px.com")

    val UsageV2Host = "https://ue.pagefold.example/usage"
    val BetaUsageV2Host = "https://ue-test.pagefold.example/usage"

    val NotificationFetchLimitOverride = 50
    /**
     * 10 minutes = 600 seconds.
     */
    val DaydreamFeedFetchInterval = TimeUnit.MINUTES.toSeconds(10)
    /**
     * 2 hours = 7200 seconds, 12 times the base DaydreamFeedFetchInterval.
     */
    val DaydreamFeedFetchIntervalMax = TimeUnit.HOURS.toSeconds(2)

    /**
     * Null rather than empty when the config omits it.
     */
    var ButtonAdDomains: List<String>? = null
        private set

    /**
     * These three lists default to empty rather than null, unlike ButtonAdDomains above.
     */
    val ButtonDomainConfigs: List<ButtonDomainConfig> = emptyList()
    val ButtonPublisherDomains: List<String> = emptyList()
    val ButtonMagazines: List<String> = emptyList()
    @SerializedName("OpenLayoutLinksInButton") val openLayoutLinksInButton = true
    @SerializedName("OpenLayoutLinksInButtonOnWifiOnly") var openLayoutLinksInButtonOnWifiOnly = false
        private set
    @SerializedName("DisableWhitespaceTapsInDFPNativeAds") var disableWhitespaceTapsInDFPNativeAds = false
        private set

    /**
     * Stays 0 unless the config supplies a value.
     */
    var MagazineFetchInterval: Long = 0
        private set

    /**
     * The Wi-Fi and non-Wi-Fi defaults below are both 60.
     */
    val PauseNetworkAfterBackgroundedDelay: Long = 60

    val PauseNetworkAfterBackgroundedDelayWifi: Long = 60

    /**
     * Stays 0 unless the config supplies a value.
     */
    var RefetchSectionsAndConfigJSONBackgroundDuration: Long = 0
        private set

    var SendAdUsageEventsToFlint = false
        private set

    /**
     * All three topic lists are null until the config supplies them.
     */
    var TopicCountryCodes: List<String>? = null
        private set
    var TopicLanguageCodes: List<String>? = null
        private set
    var TopicLocales: List<String>? = null
        private set

    /**
     * The happy-user thresholds below are read together. The counts here are 7 days and 4 detail
     * views since the last crash.
     */
    val HappyUserMinimumDaysSinceLastCrash = 7
    val HappyUserMinimumDetailViewsSinceLastCrash = 4
    val HappyUserHasOwnLocale = true

    /**
     * Active user definition
     */
    val ActiveUserMinimumAppUsesPeriod = 7
    /**
     * Both active-user periods default to 7.
     */
    val ActiveUserMinimumAppUsesLastPeriod = 7

    /**
     * 1 day = 86400 seconds before the first notification.
     */
    val FirstRunNotificationInitialDelay = TimeUnit.DAYS.toSeconds(1)
    /**
     * 4 days = 345600 seconds between repeats. With FirstRunNotificationMaxTimes at 3, the last
     * one comes at day 1 + 4 + 4 = day 9.
     */
    val FirstRunNotificationRepeatDelay = TimeUnit.DAYS.toSeconds(4)
    /**
     * Caps how many times the first-run notification is shown.
     */
    val FirstRunNotificationMaxTimes = 3

    val ModifyUserAgentForTabletServiceLogin = true

    val MaxNumberEmailsPerLookupRequest = 100

    @SerializedName("DefaultMagazineImageURLString") val defaultMagazineImageURLString = "https://cdn.pagefold.example/assets/invite-contributor/empty-page-background.jpg"

    val AllowUsingPreloadedArticleContent = true

    /**
     * Does the app allow sharing of images?
     */
    val AllowSharingImageData = true

    /**
     * Max times the app display rate me dialog
     */
    @SerializedName("MaxTimesToDisplayRateMe") val maxTimesToDisplayRateMe = 2
    /**
     * Stays 0 unless the config supplies a value, and the same holds for the two rate-me settings
     * below.
     */
    @SerializedName("MinTimeToDisplayRateMe") var minTimeToDisplayRateMe = 0f
        private set
    @SerializedName("MinTimeToDisplayRateMeAfterRateLater") var minTimeToDisplayRateMeAfterRateLater = 0f
        private set
    @SerializedName("MinLaunchesToDisplayRateMe") var minLaunchesToDisplayRateMe = 0
        private set
    /**
     * Float, and stays 0 unless the config supplies a value.
     */
    var UsageSessionRefreshInterval = 0f
        private set
    /**
     * Does the app allow showing web pages with javascript enabled?
     */
    val EnableWebViewJavascript = true

    /**
     * The referer used by webviews; "%@" placeholders are returned as "%s", and a missing value as "".
     */
    var WebViewRefererString: String? = null
        get() = field?.replace("%@", "%s") ?: ""
        /**
         * The setter is private, so only deserialization writes the raw value. Callers always get
         * a non-null string with "%@" already turned into "%s", ready for String.format.
         */
        private set

    /**
     * An array of app intents that should be blacklisted from webviews
     */
    var WebViewAppIntentBlacklist: List<String>? = null
        /**
         * Null rather than empty when the config omits it.
         */
        private set

    /**
     * Amount of time to wait before clearing a web view
     */
    val WebViewClearCacheTimeout = TimeUnit.SECONDS.toMillis(4)

    /**
     * Nearby WebViewClearCacheTimeout is in milliseconds: 4 seconds = 4000 ms.
     */
    val WebViewClearCacheProgressLimit = 5

    /**
     *  Config settings used for briefings
     */
    val BriefingTopicCardRowLimit = 3

    /**
     * Boolean to install the app shortcut from briefing
     */
    val InstallFlipboardShortcutFromBriefing = true

    /**
     * Boolean to check if we should show the app icon in Launcher's App Drawer.
     */
    val EnableFlipboardIconInAppDrawerFromBriefing = true
    var ReaderEnabled = false
        private set
    var ReaderEduEnabled = false
        private set
    /**
     * 30 minutes = 1800 seconds.
     */
    val BriefingAutoRefreshTimeoutSeconds = TimeUnit.MINUTES.toSeconds(30)
    /**
     * 7 days = 604800 seconds.
     */
    val BriefingHideTopicCardAfterDismissTimeoutSeconds = TimeUnit.DAYS.toSeconds(7)

    /**
     * Does the app need to run Brand safety performance tracking?
     */
    val EnableBrandSafetyPerformanceTracking = true

    @SerializedName("EnableGroupNotification") val enableGroupNotification = true

    /**
     * Flag for re-registering fcm token when new app version is installed
     */
    val ReregisterFcmTokenOnNewAppVersion = true

    val BriefingAdsLimit = 4
    @SerializedName("BriefingMraidAdsTimeoutSeconds") val briefingMraidAdsTimeoutSeconds: Long = 5
    /**
     * 30 minutes = 1800 seconds, the same as BriefingAutoRefreshTimeoutSeconds but set separately.
     */
    @SerializedName("ShowPersistentVideoTimeoutSeconds") val showPersistentVideoTimeoutSeconds = TimeUnit.MINUTES.toSeconds(30)
    @SerializedName("AdInsertionRange") val adInsertionRange = 3

    /**
     * Ad pacing/cadence settings
     */
    @SerializedName("AdPrep") val adPrep = -1
    @SerializedName("AdPrepNGL") val adPrepNGL = -1

    /**
     * The minimum app version support for DFP non-FSA native ads.
     */
    @SerializedName("DFPMinAppVersionNative") var dfpMinAppVersionNative: String? = null
        private set

    /**
     * The minimum app version support for DFP native custom template ads.
     */
    @SerializedName("DFPMinAppVersionNativeCustomTemplate") var dfpMinAppVersionNativeCustomTemplate: String? = null
        private set
    @SerializedName("DfpMraidAdsTimeoutSeconds") val dfpMraidAdsTimeoutSeconds: Long = 5
    @SerializedName("AdInsertionRangeNGL") val adInsertionRangeNGL = 3

    /**
     * The minimum app version for DFP non-FSA native briefing ads.
     */
    @SerializedName("DFPMinAppVersionNativeBriefing") var dfpMinAppVersionNativeBriefing: String? = null
        private set

    /**
     * The minimum app version for DFP native custom template briefing ads.
     */
    @SerializedName("DFPMinAppVersionNativeCustomTemplateBriefing") var dfpMinAppVersionNativeCustomTemplateBriefing: String? = null
        private set

    @SerializedName("EnablePersonalizeForYou") var enablePersonalizeForYou = false
        private set

    /**
     * The minimum app version for DFP custom template ads for promoted collection
     */
    @SerializedName("DFPMinAppVersionPromotedCollectionCustomTemplate") var dfpMinAppVersionPromotedCollectionCustomTemplate: String? = null
        private set
    /**
     * This one defaults to a version string, while the other DFPMinAppVersion* strings default to
     * null when the key is absent.
     */
    @SerializedName("DFPMinAppVersionPromotedStoryboardCustomTemplate") val dfpMinAppVersionPromotedStoryboardCustomTemplate = "4.2.55"

    @SerializedName("EnableInviteFriendToFollowTopic") var enableInviteFriendToFollowTopic = false
        private set

    /**
     * The minimum app version for DFP custom template ads for FSA ads
     */
    @SerializedName("DFPMinAppVersionFSACustomTemplate") var dfpMinAppVersionFSACustomTemplate: String? = null
        private set

    val DisableRenderRateFlipBeforeFirstAd 		= true

    /**
     * The minimum app versions for ad formats and positions.
     */
    @SerializedName("DFPMinAppVersionBanner") val dfpMinAppVersionBanner: Map<String, String> = emptyMap()
    @SerializedName("DFPMinAppVersionBannerBriefing") val dfpMinAppVersionBannerBriefing: Map<String, String> = emptyMap()
    @SerializedName("EnableBriefingDfpPersistentVideoAds") val enableBriefingDfpPersistentVideoAds = true
    @SerializedName("EnableShadowAdForPlayer") val enableShadowAdForPlayer = false
    @SerializedName("EnableShadowAdForCarousel") val enableShadowAdForCarousel = false
    /**
     * Should we log ad usage events for a percentage of placements
     */
    val AdPlacementUsageEventPercentToLog	= 20
    var EnableStorySearch = false
        private set
    @SerializedName("AdBrandSafetyMinAppVersion") var adBrandSafetyMinAppVersion: String? = null
        private set
    @SerializedName("AdBrandSafetyItemLimit") val adBrandSafetyItemLimit = 3
    /**
     * Keyed by language code, with only "en" present by default. A lookup for any other language
     * returns null rather than an empty list.
     */
    @SerializedName("AdBrandSafetyUselessWords") val adBrandSafetyUselessWords: Map<String, List<String>> = mapOf(
        "en" to listOf(
            "a", "the", "of", "at", "on", "is", "for", "so", "as", "not", "with", "will", "off",
            "about", "its", "by", "like", "this", "these", "most", "few", "why", "when", "how", "who", "what"
        )
    )
    /**
     * Empty by default, and the same is true of AdPacingNGL and NGLFeedConfigs below.
     */
    val AdPacing: Map<String, List<Int>> = emptyMap()
    val AdPacingNGL: Map<String, List<Int>> = emptyMap()
    val NGLFeedConfigs: List<NglFeedConfig> = emptyList()
    var AllowWebViewDarkModeForAllWebPages = false
        private set

    /**
     * Disables ad reporting button and flows in the ad unit context menu.
     */
    @SerializedName("DisableAdReportButton") var disableAdReportButton = false
        private set

    /**
     * Disables the upload/submit/send attachment flows in the ad unit ad report flow.
     */
    @SerializedName("DisableAdReportAttachmentUpload") var disableAdReportAttachmentUpload = false
        private set

    @SerializedName("DisableAmazonTAM") var disableAmazonTAM = false
        private set
    @SerializedName("DisableAmazonTAMBriefing") var disableAmazonTAMBriefing = false
        private set
    var DisableLocationMonitoring = false
        private set
    var DisableMoPubMediation = false
        private set
    @SerializedName("DisableOpenMeasurementSDK") var disableOpenMeasurementSDK = false
        private set
    @SerializedName("DisableUserCommsApi") var disableUserCommsApi = false
        private set
    var EnableBriefingAds = false
        private set
    var EnableSamsungSso = false
        private set
    var LogUpdateFeedFailuresCausedByNetworkErrors = false
        private set

    @SerializedName("PrerollVideoMinAppVersion") var prerollVideoMinAppVersion: String? = null
        private set

    /**
     * Stays 0 unless the config supplies a value.
     */
    var PingIntervalSeconds = 0L
        private set

    @SerializedName("MaxUpdateAlerts") var maxUpdateAlerts = 0
        private set

    /**
     * Config setting for the min launches a user must have in order to be prompted to update.
     */
    @SerializedName("MinLaunchesToDisplayUpdate") var minLaunchesToDisplayUpdate = 0
        private set

    val PrerollVideoAdTag = "https://pubads.g.doubleclick.net/gampad/ads?iu=/00000000000/adunit/adunittv&description_url=[placeholder]&tfcd=0&npa=0&sz=640x480&gdfp_req=1&output=vast&unviewed_position_start=1&env=vp&impl=s&correlator="
    @SerializedName("PrerollVideoAdPacingPercentToCallAd") val prerollVideoAdPacingPercentToCallAd = 30
    @SerializedName("PrerollVideoAdPacingMinSecondsBetweenAds") val prerollVideoAdPacingMinSecondsBetweenAds: Long = 15
    @SerializedName("PrerollVideoAdMinContentDuration") val prerollVideoAdMinContentDuration = 30
    /**
     * Annotated here, while DisableConsentGDPR next to it relies on its Kotlin name as the key.
     */
    @SerializedName("DisableConsentCCPA") val disableConsentCCPA = true
    val DisableConsentGDPR = true
    val DisableInMobiUnifiedId = true
    @SerializedName("PlayerAutoPlayCountDownSeconds") val playerAutoPlayCountDownSeconds: Long = 7
    val ReaderLocaleBlacklist: List<String> = emptyList()
    /**
     * Entries include the leading dot, so compare them against a suffix that also has the dot.
     */
    val AllowedVideoFileExtensions: List<String> = listOf(".mp4", ".m3u8", ".mov")
    val AllowedVideoMimeTypes: List<String> = listOf("video/mp4", "application/x-mpegurl")
    /**
     * This is in milliseconds, unlike most intervals here, which are in seconds: 15 minutes =
     * 900000 ms.
     */
    val LocationIntervalMs = TimeUnit.MINUTES.toMillis(15)
    /**
     * Locales use an underscore separator, as in "en_US".
     */
    val LocationAvailableLocales: List<String> = listOf("en_US", "en_CA")
    /**
     * UIDs are kept as strings, so compare them against the string form of a user id.
     */
    val DebugUsers: List<String> = listOf("3579273153", "185598791", "553124025", "2526863390", "870328605", "130989537")
    val UndoScrollToTopThreshold = 10
    @SerializedName("HistoryMaxItemCount") val historyMaxItemCount = 400
    @SerializedName("CommunityGuidelinesURLString") val communityGuidelinesURLString = "https://about.pagefold.example/community-guidelines/"
    val DomainsToAllowAutoPlayInWebView: List<String> = listOf("foxsports.com.au")
    /**
     * 12 hours = 43200 seconds, shorter than the 18-hour maxStateRestoreAgeSeconds default. The
     * two are separate settings and can differ.
     */
    val ItemStateRestoreMaximumAgeInterval = TimeUnit.HOURS.toSeconds(12)

    @SerializedName("ForceNglForTopicSpaces") val forceNglForTopicSpaces: Boolean = true

    /**
     * Stored as Long because 3810000000 exceeds Int.MAX_VALUE (2147483647), so an Int literal
     * would not compile.
     */
    val NoDynamicHomeMinimumUidV2 = 3810000000L
    val UseGsonJsonReader = true

    /**
     * ForYou user traits search topic display count limited by this setting
     */
    @SerializedName("ForYouSearchTopicDisplayCount") val forYouSearchTopicDisplayCount = 25
    /**
     * ForYou user traits search magazine display count limited by this setting
     */
    @SerializedName("ForYouSearchMagazineDisplayCount") val forYouSearchMagazineDisplayCount = 18
    /**
     * ForYou recommended topic display count limited by this setting
     */
    @SerializedName("ForYouRecommendedTopicDisplayCount") val forYouRecommendedTopicDisplayCount = 25
    /**
     * ForYou recommended magazine display count limited by this setting
     */
    @SerializedName("ForYouRecommendedMagazineDisplayCount") val forYouRecommendedMagazineDisplayCount = 18

    /**
     * Defaults to true when the config omits it.
     */
    val EnableResetUserInterceptor: Boolean = true
}
