/*
 * Carries an attachment's file name plus jsonUrl, read from the JSON "content" key.
 */
package flipboard.jira.model

import com.google.gson.annotations.SerializedName as Json
import serialization.JavaSerializable

data class Attachment(
        val filename: String?,
        @Json("content") val jsonUrl: String?
) : JavaSerializable()
