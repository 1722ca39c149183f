/*
 * Titled group of content guide items; sections default to an empty list.
 */
package flipboard.model.flapresponse

import flipboard.model.BaseFavorites

import java.util.ArrayList

class ContentGuideGroup(
		val title: String?,
		val sections: List<ContentGuideItem> = ArrayList(),
		val groupid: String?
) : BaseFavorites()
