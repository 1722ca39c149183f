/*
 * Holds the render hints for a customized item: its size, numbering, style, autoplay and neutral
 * background flags, overlays, gallery layout and text, and click-out button text and URLs. It is a
 * BaseFavorites subclass.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName as EnumValue
import flipboard.model.BaseFavorites

class CustomizationsRenderHints(
    val size: Size?,
    val numbered: Boolean = false,
    val style: String?,
    val autoplayWithoutSound: Boolean = true,
    val multipageSpan: Int,
    var overlays: List<OverlayCustomizations>?,
    val galleryLayoutBoxIndex: Int,
    val galleryTitle: String?,
    val galleryId: String?,
    var galleryLayout: List<GalleryCustomizations>?,
    val galleryDescription: String?,
    val galleryClickOutButtonText: String?,
    val galleryClickOutButtonURL: String?,
    val clickOutButtonText: String?,
    val clickOutButtonURL: String?,
    val prefersNeutralBackgroundColor: Boolean = false
) : BaseFavorites() {

    /**
     * Gson reads the JSON strings "small", "medium" and "large" into these constants through
     * SerializedName, which is imported here as EnumValue.
     */
    enum class Size {
        @EnumValue("small") Small,
        @EnumValue("medium") Medium,
        @EnumValue("large") Large
    }

    companion object {
        const val STYLE_INTRO = "intro"
    }
}
