package flipboard.gui.section

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import flipboard.model.Image
import flipboard.model.ValidImage

class ImageActionItem(
		val title: String?,
		val description: String?,
		val service: String? = null,
		val image: Image? = null,
		val validImage: ValidImage? = null,
		val placeholderResId: Int,
		val clipRound: Boolean,
		val openItem: () -> Unit,
		@DrawableRes val actionIconResId: Int = 0,
		@ColorRes val actionIconTintColorResId: Int = 0,
		val doAction: (() -> Unit)? = null
) : SectionListItem2(1) {
}
