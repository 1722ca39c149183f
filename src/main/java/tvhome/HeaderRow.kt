/*
 * Row data for a group title with an optional view-all section link.
 */
package tvhome

import flipboard.model.ValidSectionLink

class HeaderRow(val title: String, val sectionLink: ValidSectionLink? = null)
    : TvRow(TvHomeAdapter.Companion.ViewType.GROUP_HEADER)
