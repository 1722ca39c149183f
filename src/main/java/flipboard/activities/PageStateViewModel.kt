package flipboard.activities

/** View model of a page-hosting activity; keeps its pending activity-result callbacks across configuration changes. */
open class PageStateViewModel : ActivityViewModel()
