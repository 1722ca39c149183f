package flipboard.gui.section

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import flipboard.model.Image
import flipboard.model.ValidImage

/**
 * Row of view type 1. The secondary constructor forwards its radius and circular flag into
 * placeholderResId and clipRound. It leaves the action icon, tint and doAction at 0, 0 and null.
 */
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

	/** The form the section switcher builds rows with: placeholder resource, circular clip and tap action named for the row's image. */
	constructor(
		title: String?,
		description: String?,
		service: String? = null,
		image: Image? = null,
		imageUrl: ValidImage? = null,
		imageRoundedCornerRadius: Int,
		imageIsCircular: Boolean,
		onClick: () -> Unit
	) : this(title, description, service, image, imageUrl, imageRoundedCornerRadius, imageIsCircular, onClick, 0, 0, null)
}
