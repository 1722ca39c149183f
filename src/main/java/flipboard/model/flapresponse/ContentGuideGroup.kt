package flipboard.model.flapresponse

import json.BaseFavorites

import java.util.ArrayList

class ContentGuideGroup(
		val title: String?,
		val sections: List<ContentGuideItem> = ArrayList(),
		val groupid: String?
) : BaseFavorites()
