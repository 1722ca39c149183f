/*
 * Builds a new FlipTransitionView.Config for the explore screen. It fills each field from colors,
 * strings, drawables and dimensions reached through the FlipboardManager singleton, and sets
 * typeface and orientation flags.
 */
package flipboard.gui

import flipboard.app.flipping.FlipTransitionView
import flipboard.service.FlipboardManager
import res.ColorRes
import res.DimenRes
import res.DrawableRes
import app.res3.StringRes
import app.android.util.getColorCompat

object ExploreFlipConfig {
    /**
     * Each call creates a fresh Config and reads resources and orientation at that moment, so
     * callers must rebuild it to see later changes.
     */
    fun buildFlipConfig(): FlipTransitionView.Config {
        val manager = FlipboardManager.getInstance()
        return FlipTransitionView.Config().apply {
            cacheKey = manager.context.getColorCompat(ColorRes.explore_overflow_card_background)
            backFragmentName = manager.context.getString(StringRes.back_fragment_name)
            backVertexName = manager.context.getString(StringRes.explore_back_vertex_name)
            frontDrawable = manager.getDrawable(DrawableRes.explore_overflow_card_background)
            backDrawable = manager.getDrawable(DrawableRes.transparent)
            frontFragmentName = manager.context.getString(StringRes.front_fragment_name)
            frontVertexName = manager.context.getString(StringRes.explore_front_vertex_name)
            pageSizeValue = manager.resources.getDimensionPixelSize(DimenRes.explore_card_space)
            labelTypeface = manager.medium
            backFacingFlag = false
            // Reversed is true exactly when the device is a phone in portrait.
            reversed = manager.isPortraitPhone()
        }
    }
}
