package flipboard.model.flapresponse

import flipboard.model.FlapObjectResult

/** The reply to adding home carousel favorites: on failure, whether the carousel is full and the favorites as the server has them. */
class AddFavoritesResponse(
    val maxReached: Boolean = false,
    val favorites: FavoritesResponse? = null
) : FlapObjectResult<Any>()
