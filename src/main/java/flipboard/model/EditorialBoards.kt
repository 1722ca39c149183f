/*
 * Holds an optional list of TopicInfo boards as a BaseFavorites subclass.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class EditorialBoards(val boards: List<TopicInfo>?) : BaseFavorites()
