package flipboard.gui.section

/** A page view inside a horizontal carousel, told when it becomes (or stops being) the visible page. */
interface CarouselItem {
    /**
     * Called with true when this page becomes visible, and with false when it stops being visible.
     */
    fun setCarouselPageActive(active: Boolean)
}
