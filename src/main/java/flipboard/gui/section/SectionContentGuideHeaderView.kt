/*
 * Section header that inflates its layout and places its children by hand. The options and follow
 * buttons sit at the top end corner. The section avatar, title and author row stack down from the
 * top padding beside them, with the description below. onMeasure narrows the stacked views by the
 * buttons' width and sums their heights; onLayout then positions everything. applyAvatar chooses
 * which avatar spot is visible, and bindFollowButton shows the follow button only for a followable
 * section and a non-local user.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import flipboard.gui.FollowButton
import flipboard.gui.MarginLayout
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.service.Section
import app.ads2.ImageManager
import res.R
import app.android.util.setTextOrHide

class SectionContentGuideHeaderView(context: Context, attrs: AttributeSet) : MarginLayout(context, attrs) {
	/**
	 * Used as top and bottom padding, and as the follow button's margin on all sides while the
	 * options view is hidden.
	 */
	private val paddingSize = resources.getDimensionPixelSize(R.dimen.section_content_guide_header_padding)

	private val optionsView: View
	private val followButton: FollowButton
	private val sectionAvatar: ImageView
	private val titleView: TextView
	private val authorRow: View
	private val authorAvatar: ImageView
	private val authorName: TextView
	private val descriptionView: TextView

	private var avatarDisplayType = AvatarDisplayType.SMALL_INLINE
	/**
	 * Defaults to a no-op until a caller assigns a handler.
	 */
	var onOptionsClick: (View) -> Unit = { }

	private fun dispatchOptionsClick(view: View) {
		onOptionsClick(view)
	}

	init {
		LayoutInflater.from(context).inflate(R.layout.section_content_guide_header, this)
		setPadding(0, paddingSize, 0, paddingSize)

		optionsView = findViewById(R.id.section_content_guide_header_options)
		followButton = findViewById(R.id.section_content_guide_header_follow)
		sectionAvatar = findViewById(R.id.section_content_guide_header_section_avatar)
		titleView = findViewById(R.id.section_content_guide_header_title)
		authorRow = findViewById(R.id.section_content_guide_header_author_row)
		authorAvatar = findViewById(R.id.section_content_guide_header_author_avatar)
		authorName = findViewById(R.id.section_content_guide_header_author_name)
		descriptionView = findViewById(R.id.section_content_guide_header_description)

		// The listener goes through dispatchOptionsClick instead of capturing the lambda, so
		// reassigning onOptionsClick later still takes effect without re-registering.
		optionsView.setOnClickListener(this::dispatchOptionsClick)
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		// Content edges in local coordinates: a view 200 tall with 16 bottom padding gives a
		// bottom content edge of 184.
		val inContentBot = (bottom - top) - paddingBottom
		val inContentRight = (right - left) - paddingRight

		val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL

		// first row: options and follow buttons
		val descriptionTop = (if (isRtl) paddingLeft else inContentRight).let {
			// Starts from the end edge (left padding in RTL, the right content edge otherwise) and
			// adds what utils.layoutEndOrStart returns for the options view. The follow button is
			// then placed from that value.
			it + utils.layoutEndOrStart(optionsView, it, paddingTop, inContentBot,
					Gravity.TOP, isRtl)
		}

		// With options visible, the follow button is centered vertically within the options view's
		// top and bottom. Otherwise it is top-aligned across the full content height.
		if (optionsView.isVisible) utils.layoutEndOrStart(followButton, descriptionTop, optionsView.top, optionsView.bottom,
				Gravity.CENTER_VERTICAL, isRtl)
		else utils.layoutEndOrStart(followButton, descriptionTop, paddingTop, inContentBot,
				Gravity.TOP, isRtl)

		// second row, starting at y(paddingTop): avatar
		var currentTop = paddingTop

		// Each layoutTop result is added to currentTop, so the avatar, title and author row stack
		// in that order from the top padding.
		currentTop += utils.layoutTop(sectionAvatar, currentTop, paddingLeft, inContentRight, Gravity.START)

		// second row continued: section title
		currentTop += utils.layoutTop(titleView, currentTop, paddingLeft, inContentRight, Gravity.START)

		// second row continued: author info block
		currentTop += utils.layoutTop(authorRow, currentTop, paddingLeft, inContentRight, Gravity.START)

		// third row: description
		utils.layoutTop(descriptionView, currentTop, paddingLeft, inContentRight, Gravity.START)
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		// Only the stacked views add to the height; the buttons' own height is not counted.
		var height = paddingTop + paddingBottom

		// measuring options button and follow button.
		measureMarginChild(optionsView, widthMeasureSpec, heightMeasureSpec)
		// The cast requires margin layout params. Margins must be set before the follow button is
		// measured so that its outer width includes them.
		val followParams = followButton.layoutParams as ViewGroup.MarginLayoutParams

		// the follow button only gets a margin while the options button is hidden
		val followButtonMargin = if (optionsView.isVisible) 0 else paddingSize

		followParams.setMargins(followButtonMargin, followButtonMargin, followButtonMargin, followButtonMargin)

		measureMarginChild(followButton, widthMeasureSpec, heightMeasureSpec)
		// This total is passed as used width, so the avatar, title and author row get the space
		// beside the buttons. For example, a 1080 spec with 200 of buttons leaves 880 before their
		// own margins and padding.
		val firstRowWidth = utils.getOuterWidth(optionsView) + utils.getOuterWidth(followButton)

		measureChildWithMargins(sectionAvatar, widthMeasureSpec, firstRowWidth, heightMeasureSpec, 0)
		height += utils.getOuterHeight(sectionAvatar)

		// make sure title wraps to avoid the options corner.
		measureChildWithMargins(titleView, widthMeasureSpec, firstRowWidth, heightMeasureSpec, 0)
		height += utils.getOuterHeight(titleView)

		measureChildWithMargins(authorRow, widthMeasureSpec, firstRowWidth, heightMeasureSpec, 0)
		height += utils.getOuterHeight(authorRow)

		// The description sits below the buttons, so it is measured without the buttons' width
		// deducted.
		measureMarginChild(descriptionView, widthMeasureSpec, heightMeasureSpec)
		height += utils.getOuterHeight(descriptionView)

		// Width comes straight from the spec size. The height spec is ignored in favor of the
		// summed total.
		setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), height)
	}

	fun setDescription(text: CharSequence?) {
		descriptionView.setTextOrHide(text)
	}

	// toggle visibility of the options button
	fun setOptionsButtonVisibility(show: Boolean) {
		optionsView.isVisible = show
	}

	fun setTitle(title: CharSequence?) {
		titleView.text = title
	}

	/**
	 * Stores the type, then picks the target. HIDDEN hides both avatar spots and loads nothing.
	 * SMALL_INLINE shows the author row with the name and loads into the author avatar. Any other
	 * type, such as LARGE_TOP, shows the section avatar and hides the author row. The image is
	 * circle-cropped with a placeholder.
	 */
	fun applyAvatar(avatarDisplayType: AvatarDisplayType, image: Image? = null, authorName: CharSequence? = null) {
		this.avatarDisplayType = avatarDisplayType
		if (avatarDisplayType == AvatarDisplayType.HIDDEN) {
			// hide all avatars
			sectionAvatar.isGone = true
			authorRow.isGone = true
		} else {
			// load and show the correct avatar
			val loadTarget = when (avatarDisplayType) {
				AvatarDisplayType.SMALL_INLINE -> {
					sectionAvatar.isGone = true

					authorRow.isVisible = true
					// The parameter authorName fills the this.authorName TextView.
					this.authorName.setTextOrHide(authorName)

					authorAvatar
				}
				else -> {
					sectionAvatar.isVisible = true
					authorRow.isGone = true

					sectionAvatar
				}
			}
			ImageManager.with(context)
					.circleCrop()
					.placeholderRes(R.drawable.avatar_placeholder)
					.load(image)
					.into(loadTarget)
		}
	}

	fun applyAvatarUrl(avatarDisplayType: AvatarDisplayType, url: String?, authorName: CharSequence?) {
		// A non-null url is wrapped in an Image with a null first argument; a null url passes a
		// null image through.
		applyAvatar(avatarDisplayType, url?.let { Image(null, it) }, authorName)
	}

	fun bindFollowButton(section: Section, onShowPersonalizeSheet: () -> Unit) {
		val me = FlipboardManager.instance.currentUser
		// Local-only users never get the follow button, even for a followable section.
		val showFollow = section.canFollow(me) && !me.isLocalOnly
		followButton.isVisible = showFollow

		if (showFollow) {
			// Prefers the current user's copy of the section with the same remote id, and falls
			// back to the section given.
			val freshSection = me.findSectionByRemoteId(section.remoteId) ?: section

			followButton.setSection(freshSection)
			followButton.setFeedId(freshSection.remoteId)
			followButton.from = "fast_section_switcher"
			followButton.onShowPersonalizeSheet = onShowPersonalizeSheet
		}
	}

	/**
	 * SMALL_INLINE is the field's initial value; LARGE_TOP reaches applyAvatar's else branch.
	 */
	enum class AvatarDisplayType {
		HIDDEN,
		SMALL_INLINE,
		LARGE_TOP
	}
}
