package flipboard.model

/** A heading row that also offers switching the content guide's edition through [guideSwitch]. */
class ContentDrawerListItemHeaderWithGuideSwitcher(val guideSwitch: GuideSwitch) :
    ContentDrawerListItemHeader(guideSwitch.title, guideSwitch.description) {

    override fun getItemType(): Int = TYPE_HEADER_WITH_GUIDE_SWITCHER

    companion object {
        const val TYPE_HEADER_WITH_GUIDE_SWITCHER = 11
    }
}
