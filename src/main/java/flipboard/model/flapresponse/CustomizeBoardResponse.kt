package flipboard.model.flapresponse

import json.BaseFavorites

class CustomizeBoardResponse(val groups: List<TopicGroup>) : BaseFavorites()
