package flipboard.gui

import java.util.concurrent.atomic.AtomicReference

/** Brings either the header wrapper or the view pager to the front when the toggle state flips. */
internal class VisibilityToggleHandler(
        private val visibleFlag: AtomicReference<Boolean?>,
        private val carousel: HomeCarouselView
) : (Boolean) -> Unit {

    override fun invoke(toggled: Boolean) {
        // Acts only on a change. A null flag counts as not true, so the first untoggled call
        // raises the header. Repeating a state does nothing.
        when {
            !toggled && visibleFlag.get() != true -> {
                carousel.headerWrapper.bringToFront()
                visibleFlag.set(true)
            }
            toggled && visibleFlag.get() == true -> {
                carousel.viewPager.bringToFront()
                visibleFlag.set(false)
            }
        }
    }
}
