/*
 * Renders one square grid tile showing a background image, a title, a subtitle, an options icon
 * and up to two status icons for a magazine, a board or a plain TOC section. Callers fill the tile
 * through bindGridItem or bindTocSection, which set the texts and image and choose which icons are
 * visible. onMeasure then sizes the tile and its children, and onLayout places them using the
 * MarginLayout helpers. In both passes the options icon comes before the title so the title can
 * stop short of it, and the title's height sets where the subtitle starts.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.ads2.ImageManager
import app.android.util.MessageFormatter
import app.melsarix.GridItem
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import res.R

class MelsaRixItemView(context: Context) : MarginLayout(context) {
    private val backgroundImageView: FLMediaView by bindView(R.id.magazine_grid_item_image_view)
    val titleTextView: TextView by bindView(R.id.magazine_grid_item_title_text_view)
    private val subtitleTextView: TextView by bindView(R.id.magazine_grid_item_subtitle_text_view)
    private val typeIconView: ImageView by bindView(R.id.magazine_grid_item_type_icon_view)
    private val privateIconView: ImageView by bindView(R.id.magazine_grid_item_private_icon_view)
    private val iconsSpacerView: View by bindView(R.id.magazine_grid_item_icons_spacer_view)
    private val optionsIconView: ImageView by bindView(R.id.magazine_grid_item_options_icon_view)

    init {
        LayoutInflater.from(context).inflate(R.layout.magazine_grid_item_view, this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop

        // Right and bottom edges inside the padding.
        val paddingRight = right - left - paddingRight
        // These hold the inner right and bottom coordinates, not padding amounts, despite reusing
        // the padding names.
        val paddingBottom = bottom - top - paddingBottom

        val layoutManager = MarginLayout

        // layout the background image
        layoutManager.layoutCenter(backgroundImageView, paddingLeft, paddingTop, paddingRight, paddingBottom)

        // options icon top right, title and subtitle from the top, icons bottom right
        val visibleRight = paddingRight - layoutManager.layoutRightAligned(optionsIconView, paddingRight, paddingTop, paddingBottom, Gravity.TOP)
        // The title's returned height is added to the top padding to give the subtitle's top edge.
        val subtitleTextViewBottom = paddingTop + layoutManager.layoutTop(titleTextView, paddingTop, paddingLeft, visibleRight, Gravity.START)
        // The subtitle gets the full inner width, unlike the title.
        layoutManager.layoutTop(subtitleTextView, subtitleTextViewBottom, paddingLeft, paddingRight, Gravity.START)
        // The spacer, type icon and private icon are chained leftwards from the bottom-right
        // corner, each ending where the previous one begins.
        val iconsSpacerViewRight = paddingRight - layoutManager.layoutRightAligned(iconsSpacerView, paddingRight, paddingTop, paddingBottom, Gravity.BOTTOM)
        val typeIconViewRight = iconsSpacerViewRight - layoutManager.layoutRightAligned(typeIconView, iconsSpacerViewRight, paddingTop, paddingBottom, Gravity.BOTTOM)
        layoutManager.layoutRightAligned(privateIconView, typeIconViewRight, paddingTop, paddingBottom, Gravity.BOTTOM)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the width is read; it is used for both dimensions, so a 300 px wide slot yields a
        // 300 × 300 tile.
        val size = View.MeasureSpec.getSize(widthMeasureSpec)
        val fullWidthSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        val fullHeightSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        measureChildView(backgroundImageView, fullWidthSpec, fullHeightSpec)
        measureChildView(optionsIconView, fullWidthSpec, fullHeightSpec)

        val layoutManager = MarginLayout

        // the title leaves room for the options icon
        measureChildWithMargins(titleTextView, fullWidthSpec, layoutManager.getWidthWithMargins(optionsIconView), fullHeightSpec, 0)
        measureChildView(iconsSpacerView, fullWidthSpec, fullHeightSpec)
        measureChildView(typeIconView, fullWidthSpec, fullHeightSpec)
        measureChildView(privateIconView, fullWidthSpec, fullHeightSpec)
        // Height already taken above and below the subtitle: the title plus the taller status
        // icon, e.g. 40 + max(24, 20) = 64.
        val subtitleUsedHeight = layoutManager.getUsedHeight(titleTextView) + Math.max(layoutManager.getUsedHeight(typeIconView), layoutManager.getUsedHeight(privateIconView))
        measureChildWithMargins(subtitleTextView, fullWidthSpec, 0, fullHeightSpec, subtitleUsedHeight)
        super.onMeasure(fullWidthSpec, fullHeightSpec)
    }

    fun bindGridItem(melsaRixItem: GridItem, canEditMagazines: Boolean, showOptionsIcon: Boolean, defaultDrawable: Int) {
        // A header item binds nothing, so the view keeps whatever it showed before.
        when (melsaRixItem) {
            is GridItem.MagazineItem -> {
                bindMagazineItem(melsaRixItem.magazine, canEditMagazines, showOptionsIcon, defaultDrawable)
            }
            is GridItem.BoardItem -> {
                bindSectionItem(melsaRixItem.boardInfo, showOptionsIcon, defaultDrawable)
            }
            is GridItem.HeaderItem -> Unit
        }
    }

    private fun bindSectionItem(section: TocSection, showOptionsIcon: Boolean, defaultDrawable: Int) {
        backgroundImageView.unbindView()
        // The image comes from the current user's matching section by remote id; with no match the
        // value passed to load is null.
        val sectionTemplate = FlipboardManager.instance.currentUser.findSectionByRemoteId(section.remoteid)
        val image = sectionTemplate?.getTocItem()?.availableImage
        ImageManager.with(context)
            .placeholder(defaultDrawable)
            .load(image)
            .into(backgroundImageView)

        subtitleTextView.text = ""
        titleTextView.text = section.title
        privateIconView.visibility = if (section._private) View.VISIBLE else View.GONE
        typeIconView.visibility = if (section.rootTopic != null) View.VISIBLE else View.GONE
        // The image is set even when the icon stays hidden because the section has no root topic.
        typeIconView.setImageResource(R.drawable.brand_red)

        optionsIconView.visibility = if (showOptionsIcon) View.VISIBLE else View.GONE
    }

    private fun bindMagazineItem(magazine: Magazine, canEditMagazines: Boolean, showOptionsIcon: Boolean, defaultDrawable: Int) {
        backgroundImageView.unbindView()
        ImageManager.with(context).placeholder(defaultDrawable).load(magazine.image).into(backgroundImageView)
        // Both status icons start hidden and are only shown for users who can edit magazines.
        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        subtitleTextView.text = ""
        titleTextView.text = magazine.title
        if (canEditMagazines) {
            // The private icon shows when the magazine is not visible.
            privateIconView.visibility = if (magazine.isMagazineVisible) View.GONE else View.VISIBLE
            // A null author makes the left side null, which still counts as different from a
            // non-null uid, so the icon and subtitle logic runs.
            if (magazine.author?.userid != FlipboardManager.instance.currentUser.uid) {
                typeIconView.setImageResource(R.drawable.gray_icon_overlay)
                typeIconView.visibility = View.VISIBLE
                // Without an author display name the subtitle is set to null rather than the empty
                // string.
                subtitleTextView.text = if (magazine.author?.authorDisplayName != null) MessageFormatter.format(resources.getString(R.string.saved_articles_from), magazine.author.authorDisplayName) else null
            }
        }
        optionsIconView.visibility = if (showOptionsIcon) View.VISIBLE else View.GONE
    }

    /**
     * Binds a TOC section directly, hiding every icon and clearing the subtitle regardless of the
     * section's flags.
     */
    fun bindTocSection(tocSection: TocSection, defaultDrawable: Int) {
        backgroundImageView.unbindView()
        ImageManager.with(context).placeholder(defaultDrawable).load(tocSection.image).into(backgroundImageView)
        subtitleTextView.text = ""
        titleTextView.text = tocSection.title
        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        optionsIconView.visibility = View.GONE
    }
}
