package flipboard.model.flapresponse

import flipboard.model.TopicInfo

import json.BaseFavorites

class NearbyLocationResponse(val results: List<TopicInfo>, val defaultLocations: Boolean): BaseFavorites()
