/*
 * Declares thirteen default methods, each forwarding the same flag to the next. The chain ends at
 * checkBoolean, which returns the flag unchanged. Overriding any one method changes the result of
 * every method above it in the chain.
 */
package listeners

/**
 * A view told when its page becomes active or inactive; returns whether it now considers itself active.
 */
interface ActiveStateListener {

    /**
     * With no overrides, updateActive(true) passes through all thirteen calls and returns true.
     */
    fun updateActive(active: Boolean): Boolean = setActive(active)

    fun setActive(active: Boolean): Boolean = onActiveChanged(active)

    fun onActiveChanged(active: Boolean): Boolean = onActiveStateChanged(active)

    fun onActiveStateChanged(active: Boolean): Boolean = onActive(active)

    fun onActive(active: Boolean): Boolean = onPageActiveChanged(active)

    fun onPageActiveChanged(active: Boolean): Boolean = onItemActivated(active)

    fun onItemActivated(active: Boolean): Boolean = onVisibilityChanged(active)

    fun onVisibilityChanged(active: Boolean): Boolean = trackImpression(active)

    fun trackImpression(active: Boolean): Boolean = trackAdImpression(active)

    fun trackAdImpression(active: Boolean): Boolean = setAdVisible(active)

    fun setAdVisible(active: Boolean): Boolean = handlePageOffset(active)

    fun handlePageOffset(active: Boolean): Boolean = checkBoolean(active)

    /**
     * The end of the chain, and the only default that does not delegate.
     */
    fun checkBoolean(active: Boolean): Boolean = active
}
