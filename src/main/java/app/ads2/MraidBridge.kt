package app.ads2

import android.os.SystemClock

/** Follows whether an ad view is on screen and tells its listener when it starts being seen and for how long it was seen. */
class MraidBridge(private val listener: VisibilityListener) {

    interface VisibilityListener {
        fun onImpression() {}

        fun onViewed(millis: Long) {}
    }

    private var visibleSince = -1L

    val isVisible: Boolean
        get() = visibleSince >= 0

    fun setActive(active: Boolean) {
        if (active && visibleSince < 0) {
            visibleSince = SystemClock.elapsedRealtime()
            listener.onImpression()
        } else if (!active && visibleSince >= 0) {
            val millis = SystemClock.elapsedRealtime() - visibleSince
            visibleSince = -1L
            listener.onViewed(millis)
        }
    }

    fun setVisible(visible: Boolean) = setActive(visible)

    fun onActiveChanged(active: Boolean): Boolean {
        setActive(active)
        return active
    }
}
