/*
 * Bundles a section's table-of-contents entry (read from the JSON "toc_data" key), its
 * Section.Meta, an optional list of sidebar groups and its feed items into one serializable value.
 */
package flipboard.jira.model

import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.service.Section
import com.google.gson.annotations.SerializedName as Json
import serialization.JavaSerializable

data class SelectedSection(
        @Json("toc_data")
        val tocSection: TocSection,
        val meta: Section.Meta,
        val sidebar: List<SidebarGroup>?,
        val items: List<FeedItem>) : JavaSerializable()
