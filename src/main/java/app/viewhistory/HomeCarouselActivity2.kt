/*
 * Keeps a page's section state in memory: a readiness flag plus labels, flags and view trackers
 * keyed by Section, all served through the SectionStateStore overrides.
 */
package app.viewhistory

import app.ads2.SectionStateStore
import flipboard.activities.PageStateViewModel
import flipboard.gui.section.SectionViewTracker
import flipboard.service.Section

class HomeCarouselActivity2: PageStateViewModel(), SectionStateStore {

    private var initialized = false
    private var sectionTitles = mutableMapOf<Section, String>()
    private var sectionFlags = mutableMapOf<Section, Boolean>()
    private val sectionCarousels = mutableMapOf<Section, SectionViewTracker>()
    private var carouselKey = "home_carousel"

    /**
     * Stays false until setAllSections(true) is called.
     */
    override fun isReady(): Boolean = initialized
    /**
     * These getters return the map instances themselves, so a caller's changes are seen by every
     * later caller.
     */
    override fun getSectionLabels(): MutableMap<Section, String> = sectionTitles
    override fun getSectionFlags(): MutableMap<Section, Boolean>  = sectionFlags
    override fun setAllSections(ready: Boolean) {
        initialized = ready
    }

    override fun getSectionStyles(): MutableMap<Section, SectionViewTracker> = sectionCarousels
    override fun getSelectedSection(): String = carouselKey

}
