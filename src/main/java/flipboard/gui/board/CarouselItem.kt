package flipboard.gui.board

import app.quaravan.QuaraVanView
import flipboard.service.Section

/** A page of the home carousel: a section feed or the board creation page, with its current index. */
sealed class CarouselItem(var position: Int) {
    class SectionItem(position: Int, val section: Section) : CarouselItem(position) {
        var sectionView: QuaraVanView? = null

        override fun toString() = "SectionItem(position=$position, section=${section.remoteId})"
    }

    class CreationItem(position: Int) : CarouselItem(position) {
        override fun toString() = "CreationItem(position=$position)"
    }
}
