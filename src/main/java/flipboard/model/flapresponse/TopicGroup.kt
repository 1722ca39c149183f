package flipboard.model.flapresponse

import flipboard.model.TopicInfo

import json.BaseFavorites

class TopicGroup(val title: String?, val subsections: List<TopicInfo> = emptyList()) : BaseFavorites()
