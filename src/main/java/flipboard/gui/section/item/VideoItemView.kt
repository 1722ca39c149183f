/*
 * Shows one video feed item as a carousel tile: the video or a still preview, a title, publisher
 * attribution and an action bar. allowAutoPlay chooses between the video view with its progress
 * spinner and the preview image with a play button. bind must run before measuring or activation,
 * because onMeasure and onActiveChanged read the lateinit item. onMeasure sizes the media to the
 * item's aspect ratio and drops the texts that do not fit. onLayout then centres that block above
 * the action bar, shifted down by pageOffset, and activation callbacks start or pause playback.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.util.AutoPlayUtils
import app.ads2.CrashReporter as ErrorReporter
import app.ads2.ImageManager
import app.android.util.getColorCompat
import app.android.util.setTextOrHide
import res.ColorRes
import res.DimenRes
import app.res3.IdRes
import res.LayoutRes
import listeners.ActiveStateListener
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.MarginLayout
import flipboard.gui.bindView
import flipboard.gui.bindDimen
import flipboard.gui.section.AttributionPublisher
import flipboard.gui.section.CarouselItem
import flipboard.gui.section.ItemActionBar
import flipboard.gui.section.SectionViewTracker
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import observers.SimpleObserver

class VideoItemView(context: Context) : MarginLayout(context), CarouselItem, ItemView, ActiveStateListener {

    private val videoView by bindView<FLFlippableVideoView>(IdRes.video_item_video)
    private val titleTextView by bindView<TextView>(IdRes.video_item_title)
    private val publisherAttributionView by bindView<AttributionPublisher>(IdRes.video_item_attribution)
    private val previewImageView by bindView<FLMediaView>(IdRes.video_item_preview_image)
    private val progressBar by bindView<ProgressBar>(IdRes.video_item_progress)
    private val playButton by bindView<ImageView>(IdRes.video_item_play_button)
    private val itemActionBar by bindView<ItemActionBar>(IdRes.video_item_action_bar)
    /**
     * Read through itemSpace and used as padding on tablets only.
     */
    private val itemSpaceLazy = bindDimen(DimenRes.item_space)
    private lateinit var item: FeedItem
    private var section: Section? = null
    /**
     * Extra top offset set by onPageOffsetChange and added to the content top in both onMeasure
     * and onLayout.
     */
    private var pageOffset = 0
    var sectionViewUsageTracker: SectionViewTracker? = null
    /**
     * The getter also requires the global AutoPlayUtils switch, so setting true while that switch
     * is off still reads false.
     */
    var allowAutoPlay = true
        get() = field && AutoPlayUtils.isEnabled

    private val itemSpace: Int get() = itemSpaceLazy.value.toInt()

    init {
        LayoutInflater.from(getContext()).inflate(LayoutRes.video_item, this)
        // The play button forwards its click to this view's performClick, so the tile's own click
        // listener handles it.
        playButton.setOnClickListener { performPlayClick(it) }
    }

    private fun performPlayClick(v: View) {
        performClick()
    }
    override fun setActionClickListener(position: Int, onClickListener: OnClickListener) {
        // Only position 0 is wired, to the action bar's visible flip button at that position;
        // other positions are ignored.
        if (position == 0) {
            itemActionBar.getVisibleFlipButton(position)?.setOnClickListener(onClickListener)
        }
    }

    override fun onPageOffsetChange(offset: Int): Boolean {
        this.pageOffset = offset
        return true
    }

    override fun onActiveChanged(active: Boolean): Boolean {
        val parentGroup = item.parentGroup
        // Items inside a storyboard group never have autoplay toggled here. The passed state is
        // returned unchanged either way.
        if ((parentGroup == null || !parentGroup.isStoryBoard) && allowAutoPlay) {
            videoView.setAutoPlay(active)
        }
        return active
    }

    override fun getItem(): FeedItem {
        return item
    }

    override fun bind(carouselSection: Section?, section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        if (FlipboardManager.instance.isTabletDevice) {
            val padding = itemSpace
            setPadding(padding, padding, padding, padding)
        }
        setBackgroundColor(Color.BLACK)
        titleTextView.setTextOrHide(item.title)
        publisherAttributionView.bind(section, item)
        itemActionBar.bind(section, item)
        itemActionBar.setInverted(true)

        val cover = item.availableImage
        // The preview background colour shows while the cover loads and stays when the item has no
        // image.
        previewImageView.setBackgroundColor(context.getColorCompat(ColorRes.preview_background))
        if (cover != null) {
            ImageManager.with(context).placeholderRes(ColorRes.preview_background).load(cover).into(previewImageView)
        }
        // These four settings are complementary: autoplay shows the video and spinner, otherwise
        // the preview and play button show.
        videoView.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        progressBar.visibility = if (allowAutoPlay) View.VISIBLE else View.GONE
        previewImageView.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE
        playButton.visibility = if (allowAutoPlay) View.GONE else View.VISIBLE
        if (allowAutoPlay) {
            // Prefers the clip URL and falls back to the H.264 URL.
            videoView.setVideoUrl(item.videoClipURL ?: item.h264URL)
        }
        videoView.setIconVisible(false)
        // Hides the spinner once the video is playing, paused, stopped or buffered, and shows it
        // while preparing or buffering. An error state is sent to the crash reporter; any other
        // state changes nothing.
        videoView.getVideoStateObservable().subscribe(object : SimpleObserver<FLFlippableVideoView.VideoStateEvent>() {
            override fun onNext(videoStateMessage: FLFlippableVideoView.VideoStateEvent) {
                when (videoStateMessage.state) {
                    FLFlippableVideoView.VideoState.Playing, FLFlippableVideoView.VideoState.Paused, FLFlippableVideoView.VideoState.Stopped, FLFlippableVideoView.VideoState.Buffered -> progressBar.visibility = View.GONE
                    FLFlippableVideoView.VideoState.Preparing, FLFlippableVideoView.VideoState.Buffering -> progressBar.visibility = View.VISIBLE
                    FLFlippableVideoView.VideoState.Error -> ErrorReporter.report(IllegalStateException("Error playing video"))
                    else -> {}
                }
            }
        })
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val tileLeft = paddingLeft
        val tileTop = paddingTop
        val tileRight = r - l - paddingRight
        val tileBottom = b - t - paddingBottom

        val gravity = Gravity.CENTER
        val desiredContentTop = tileTop + pageOffset
        val utils = MarginLayout

        // The action bar is placed at the bottom first. The value returned by
        // layoutChildFromBottom is subtracted from tileBottom to give the bottom of the space left
        // for content.
        val contentBottom = tileBottom - utils.layoutChildFromBottom(itemActionBar, tileBottom, tileLeft, tileRight, Gravity.CENTER)
        val contentSpace = contentBottom - desiredContentTop

        // Both media views start at the same top, so the block counts the taller one once.
        val imageVideoHeight = Math.max(utils.childHeight(videoView), utils.childHeight(previewImageView))
        // The title adds its maxHeight rather than its measured height.
        val contentHeight = imageVideoHeight + titleTextView.maxHeight + utils.childHeight(publisherAttributionView)
        // Centres the block in the remaining space. With desiredContentTop 0, contentSpace 900 and
        // contentHeight 600, contentY is 0 + 450 - 300 = 150.
        var contentY = desiredContentTop + (contentSpace / 2 - contentHeight / 2)
        utils.layoutChildFromTop(previewImageView, contentY, tileLeft, tileRight, Gravity.CENTER)
        utils.layoutChildFromTop(videoView, contentY, tileLeft, tileRight, gravity)
        contentY += imageVideoHeight
        // The spinner and play button are laid out within the media area, from its top down to
        // contentY just below it, so they sit over the video or preview.
        utils.layoutChildInBounds(progressBar, tileLeft, desiredContentTop + (contentSpace / 2 - contentHeight / 2), tileRight, contentY)
        utils.layoutChildInBounds(playButton, tileLeft, desiredContentTop + (contentSpace / 2 - contentHeight / 2), tileRight, contentY)
        // The value returned for the title is added to contentY before the attribution is placed.
        contentY += utils.layoutChildFromTop(titleTextView, contentY, tileLeft, tileRight, Gravity.START)
        utils.layoutChildFromTop(publisherAttributionView, contentY, tileLeft, tileRight, Gravity.START)
    }

    fun isSelfContained(): Boolean {
        return true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = View.MeasureSpec.getSize(heightMeasureSpec)

        val horizontalSpace = maxWidth - paddingLeft - paddingRight
        val verticalSpace = maxHeight - paddingTop - paddingBottom

        val desiredContentTop = 0 + pageOffset
        measureView(progressBar, widthMeasureSpec, heightMeasureSpec)
        measureView(playButton, widthMeasureSpec, heightMeasureSpec)

        measureView(itemActionBar, widthMeasureSpec, heightMeasureSpec)

        val utils = MarginLayout
        // Content starts below the page offset plus the action bar's measured height, which is why
        // the bar is measured before the media.
        var actualContentTop = desiredContentTop + utils.childHeight(itemActionBar)
        var actualContentHeight = 0

        // Default to 16:9 when the item has no size
        var aspectRatio = 16.0 / 9
        // A zero width or height falls back to 16:9; otherwise the item's own ratio is used.
        if (item.width != 0 && item.height != 0) {
            aspectRatio = item.width / item.height.toDouble()
        }
        var contentWidth = horizontalSpace
        var contentHeight = (contentWidth / aspectRatio).toInt()
        // Media fill the width first and shrink if too tall. With 16:9, horizontalSpace 1400,
        // verticalSpace 800 and actualContentTop 100, height 787 exceeds 700, so height becomes
        // 700 and width 1244.
        if (contentHeight > verticalSpace - actualContentTop) {
            contentHeight = verticalSpace - actualContentTop
            contentWidth = (contentHeight * aspectRatio).toInt()
        }

        measureView(videoView, View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY))
        measureView(previewImageView, View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(contentHeight, View.MeasureSpec.EXACTLY))

        actualContentTop += contentHeight

        // Both texts are reset to visible on each pass, so a tile that was too short on an earlier
        // pass can show them again.
        titleTextView.visibility = View.VISIBLE
        publisherAttributionView.visibility = View.VISIBLE
        // actualContentHeight is still 0, so the title is tried only if the media leave any space.
        // If the title overflows, both texts are hidden; if only the attribution overflows, just
        // it is hidden.
        if (actualContentTop + actualContentHeight < verticalSpace) {
            measureView(titleTextView, widthMeasureSpec, heightMeasureSpec)
            actualContentHeight += utils.childHeight(titleTextView)

            if (actualContentTop + actualContentHeight > verticalSpace) {
                titleTextView.visibility = View.GONE
                publisherAttributionView.visibility = View.GONE
            } else {
                measureView(publisherAttributionView, widthMeasureSpec, heightMeasureSpec)
                actualContentHeight += utils.childHeight(publisherAttributionView)
                if (actualContentTop + actualContentHeight > verticalSpace) {
                    publisherAttributionView.visibility = View.GONE
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun setCarouselPageActive(active: Boolean) {
        // Page activation always reaches the video view. Autoplay, play and pause are applied only
        // while allowAutoPlay holds.
        videoView.setPageActive(active)
        if (allowAutoPlay) {
        videoView.setAutoPlay(active)
        if (active) {
            videoView.play()
        } else {
            videoView.pause()
        }
        }
    }

    override fun getView(): VideoItemView {
        return this
    }
}
