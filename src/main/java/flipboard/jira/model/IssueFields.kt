/*
 * Groups an issue's project, type, reporter, summary and description with optional components,
 * labels and attachments, where attachments map from the JSON "attachment" key and default to
 * null.
 */
package flipboard.jira.model

import com.google.gson.annotations.SerializedName as Json
import serialization.JavaSerializable

class IssueFields(

        val project: Field,
        val components: List<Field>?,
        val labels: List<String>?,
        val issuetype: Field,
        val reporter: Field,
        val summary: String,
        val description: String,

        @Json("attachment") val attachments: List<Attachment>? = null) : JavaSerializable()
