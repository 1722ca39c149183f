package picker

import flipboard.service.Section

/** Receives the sections a user picks, e.g. from a search. */
interface SectionPicker {
    fun select(section: Section)
}
