package app.ads2

import flipboard.gui.section.SectionViewTracker
import flipboard.service.Section

interface SectionStateStore {
    fun isReady(): Boolean
    fun getSectionLabels(): Map<Section, String>
    fun getSectionFlags(): Map<Section, Boolean>
    fun getSectionStyles(): Map<Section, SectionViewTracker>
    fun getSelectedSection(): String?
    fun setAllSections(suppress: Boolean)
}
