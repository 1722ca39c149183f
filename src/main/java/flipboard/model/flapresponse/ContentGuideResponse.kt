/*
 * Top-level content guide payload: a non-null list of ContentGuideGroup entries.
 */
package flipboard.model.flapresponse

import flipboard.model.BaseFavorites

class ContentGuideResponse(val groups: List<ContentGuideGroup>) : BaseFavorites()
