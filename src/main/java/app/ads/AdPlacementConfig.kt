/*
 * Toggles ad formats; all default on except the promoted collection.
 */
package app.ads

class AdPlacementConfig(
	val enable300x250Ads: Boolean = true,
	val enable300x600Ads: Boolean = true,
	val enableFullPageAds: Boolean = true,
	val enablePromotedCollection: Boolean = false
)
