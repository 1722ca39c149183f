/*
 * Pushes the host view's geometry, capabilities and lifecycle events into the ad page's mraid
 * JavaScript object. Each method builds a script string and hands it to
 * BottomSheetUtil.evaluateJavascript with the MraidView's web view. The values come from the
 * MraidView passed in: its rects, screen size, supported features and state. Pixel values go
 * through BottomSheetUtil.pxToDp before they are formatted into the call. fireStateChange is the
 * only method that writes back to the view, recording the reported state in lastState.
 */
package flipboard.mraid

import app.android.util.BottomSheetUtil

/**
 * Calls needed to manipulate the behaviour of the mraid web page
 */
class MraidScripts internal constructor(private val mraidView: MraidView) {
    /**
     * Reports currentRect, which MraidView recomputes in its web view's onLayout, as left, top,
     * width and height after pxToDp conversion.
     */
    fun setCurrentPosition() {
        val x = BottomSheetUtil.pxToDp(mraidView.currentRect.left, mraidView.context)
        val y = BottomSheetUtil.pxToDp(mraidView.currentRect.top, mraidView.context)
        val width = BottomSheetUtil.pxToDp(mraidView.currentRect.width(), mraidView.context)
        val height = BottomSheetUtil.pxToDp(mraidView.currentRect.height(), mraidView.context)
        BottomSheetUtil.evaluateJavascript(
            mraidView.webView,
            "mraid.setCurrentPosition($x, $y, $width, $height)"
        )
    }

    /**
     * Reports defaultRect, the slot MraidView measures while the page is still LOADING.
     */
    fun setDefaultPosition() {
        val x = BottomSheetUtil.pxToDp(mraidView.defaultRect.left, mraidView.context)
        val y = BottomSheetUtil.pxToDp(mraidView.defaultRect.top, mraidView.context)
        val width = BottomSheetUtil.pxToDp(mraidView.defaultRect.width(), mraidView.context)
        val height = BottomSheetUtil.pxToDp(mraidView.defaultRect.height(), mraidView.context)
        BottomSheetUtil.evaluateJavascript(
            mraidView.webView,
            "mraid.setDefaultPosition($x, $y, $width, $height)"
        )
    }

    fun setLogLevel() {
        BottomSheetUtil.evaluateJavascript(
            mraidView.webView,
            "mraid.logLevel = mraid.LogLevelEnum.ERROR;"
        )
    }

    fun setSupports() {
        // Sends one setSupports call per listed feature; an empty supportedFeatures sends nothing.
        for (feature in mraidView.supportedFeatures) {
            BottomSheetUtil.evaluateJavascript(
                mraidView.webView,
                "mraid.setSupports(\"" + feature.value + "\", true);"
            )
        }
    }

    fun setPlacementType() {
        // Always reports INLINE, whatever the view's actual presentation.
        BottomSheetUtil.evaluateJavascript(
            mraidView.webView,
            "mraid.setPlacementType(\"${MraidView.PlacementType.INLINE.value}\")"
        )
    }

    fun setScreenSize() {
        val width = BottomSheetUtil.pxToDp(mraidView.screenSize.width, mraidView.context)
        val height = BottomSheetUtil.pxToDp(mraidView.screenSize.height, mraidView.context)
        BottomSheetUtil.evaluateJavascript(
            mraidView.webView,
            "mraid.setScreenSize($width, $height)"
        )
    }

    fun fireViewableChange(isVisible: Boolean) {
        BottomSheetUtil.evaluateJavascript(mraidView.webView, "mraid.fireViewableChangeEvent($isVisible)")
    }

    fun fireReadyEvent() {
        BottomSheetUtil.evaluateJavascript(mraidView.webView, "mraid.fireReadyEvent()")
    }

    /**
     * @return [Boolean] true if the state changed since the last state change event and a new
     * event was fired
     */
    fun fireStateChange(): Boolean {
        // lastState starts as null, so the first call always fires; later calls fire only when
        // state has changed since the last event.
        return if (mraidView.lastState != mraidView.state) {
            BottomSheetUtil.evaluateJavascript(
                mraidView.webView,
                "mraid.fireStateChangeEvent(\"" + mraidView.state.value + "\")"
            )
            mraidView.lastState = mraidView.state
            true
        } else false
    }
}
