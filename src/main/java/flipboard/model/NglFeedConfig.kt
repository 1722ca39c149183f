/*
 * Feed configuration of remote ids and header details; every field has a default (empty list,
 * nulls, false), so it can be built with no arguments.
 */
package flipboard.model

import flipboard.model.BaseFavorites

class NglFeedConfig(
        val remoteIds: List<String> = emptyList(),
        val headerImageURL: String? = null,
        val headerAuthorRemoteId: String? = null,
        val headerAuthorAvatarURL: String? = null,
        val headerAuthorName: String? = null,
        val headerDescription: String? = null,
        val hideHeaderBrackets: Boolean = false,
        val numberFirst10Items: Boolean = false
) : BaseFavorites()
