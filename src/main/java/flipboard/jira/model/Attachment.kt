package flipboard.jira.model

import json.Json
import serialization.JavaSerializable

data class Attachment(
        val filename: String?,
        @Json("content") val jsonUrl: String?
) : JavaSerializable()
