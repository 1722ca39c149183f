/*
 * Holds a snapshot of app, device and user state for a usage event. Each field is copied from a
 * getter of the UsageManager, both in the constructor and whenever init is called again.
 */
package flipboard.toolbox.usage

/** The app and device state sent along with every [UsageEvent], read from the [UsageManager] when the event is created */
class Properties(usageManager: UsageManager) {
    /**
     * Wall-clock epoch milliseconds at the moment init ran, not when the event is sent.
     */
    var time: Long = 0
    /**
     * Whatever UsageManager.utcOffsetMinutes reports, copied unchanged.
     */
    var utc_offset: Int = 0
    var app_version: String? = null
    var variant: String? = null
    var referring_campaign: String? = null
    var activated_version: String? = null
    var from_briefing: Boolean? = null
    var content_guide_edition: String? = null
    var app_mode: String? = null
    var session_id: String? = null
    var network: String? = null
    var network_operator: String? = null
    var unique_id: String? = null
    /**
     * A primitive Long, so it starts at 0 and holds whatever getUserId returns; there is no null.
     */
    var user_id: Long = 0
    var experiments: String? = null
    /**
     * Overwritten by init from isInDarkTheme, so this default never reaches an event.
     */
    var dark_mode: Boolean = false

    /**
     * The constructor goes through the same init a reused object calls, so new and reused objects
     * fill every field the same way.
     */
    init {
        init(usageManager)
    }

    /** Reads the current values again, so a recycled event carries fresh state */
    fun init(usageManager: UsageManager) {
        time = System.currentTimeMillis()
        utc_offset = usageManager.utcOffsetMinutes
        app_version = usageManager.getVersion()
        variant = usageManager.getVariant()
        referring_campaign = usageManager.getReferringCampaign()
        activated_version = usageManager.getActivatedVersion()
        from_briefing = usageManager.getFromBriefing()
        content_guide_edition = usageManager.getContentGuideEdition()
        app_mode = usageManager.getAppMode()
        session_id = usageManager.getSessionId()
        network = usageManager.getNetwork()
        network_operator = usageManager.getNetworkOperatorName()
        unique_id = usageManager.getUdid()
        user_id = usageManager.getUserId()
        experiments = usageManager.getRunningExperiments()
        dark_mode = usageManager.isInDarkTheme()
    }
}
