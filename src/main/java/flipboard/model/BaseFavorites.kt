package flipboard.model

import json.JsonUtil

/** Base class of the app's JSON model objects; their string form is their JSON. */
abstract class BaseFavorites {
    override fun toString(): String = JsonUtil.toJson(this)
}
