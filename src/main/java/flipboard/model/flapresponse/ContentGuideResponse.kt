package flipboard.model.flapresponse

import json.BaseFavorites

class ContentGuideResponse(val groups: List<ContentGuideGroup>) : BaseFavorites()
