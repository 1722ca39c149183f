/*
 * Nearby TopicInfo results plus a flag marking them as default locations.
 */
package flipboard.model.flapresponse

import flipboard.model.TopicInfo

import flipboard.model.BaseFavorites

class NearbyLocationResponse(val results: List<TopicInfo>, val defaultLocations: Boolean): BaseFavorites()
