package tvhome

import flipboard.model.ValidSectionLink

/** A row of section tiles (categories and magazines) on the TV home screen */
class HeaderItem(val sectionLinks: List<ValidSectionLink>) : TvRow(TvHomeAdapter.Companion.ViewType.SECTION_GRID_ROW)

/** A row of publisher tiles on the TV home screen */
class CommentaryHandler(val sectionLinks: List<ValidSectionLink>) : TvRow(TvHomeAdapter.Companion.ViewType.PUBLISHER_GRID_ROW)
