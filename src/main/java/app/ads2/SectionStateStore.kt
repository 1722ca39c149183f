/*
 * Contract for per-section state: a readiness check, mutable maps keyed by Section (labels, flags,
 * view trackers), the selected section, and a setter that applies a suppress flag to all sections.
 */
package app.ads2

import flipboard.gui.section.SectionViewTracker
import flipboard.service.Section

interface SectionStateStore {
    fun isReady(): Boolean
    fun getSectionLabels(): MutableMap<Section, String>
    fun getSectionFlags(): MutableMap<Section, Boolean>
    fun getSectionStyles(): MutableMap<Section, SectionViewTracker>
    fun getSelectedSection(): String?
    fun setAllSections(suppress: Boolean)
}
