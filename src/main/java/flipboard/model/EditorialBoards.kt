package flipboard.model

import base.BaseFavorites

class EditorialBoards(val boards: List<TopicInfo>?) : BaseFavorites()
