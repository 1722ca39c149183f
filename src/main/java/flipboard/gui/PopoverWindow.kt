/*
 * Shows a full-screen popup that dims the screen, cuts a circular hole over an anchor view, and
 * places a hint bubble with an arrow pointing at that anchor. PopoverWindow inflates the bubble
 * content and wraps it in the inner PopoverFrame. In onMeasure the frame locates the anchor and
 * picks the side with more room, onLayout then places the arrow and bubble, and onTouchEvent
 * forwards presses on the anchor to it and decides when to dismiss. show() and dismiss() must run
 * on the UI thread. show() saves and disables the anchor's long-click and tooltip, registers a
 * back-press listener and a stop-event subscription, and dismiss() undoes these before calling the
 * dismiss callback.
 */
package flipboard.gui

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardActivity.OnBackPressedListener
import app.ads2.bindToView
import app.ads2.ShareUtils.checkUiThread
import app.ads2.findActivity
import res.R
import app.android.util.ForegroundTracker
import app.android.util.ForegroundTracker.ActivityEvent
import app.android.util.CommonUtils.clamp
import app.android.util.getColorCompat
import app.android.util.getLocationOnScreen
import app.android.util.BottomSheetUtil.getStatusBarHeight
import app.android.util.getThemeDataValue
import app.android.util.isEventInsideView
import app.android.util.isInsideOf
import app.android.util.observeOnMainThread
import app.android.util.setTextOrHide
import app.android.util.BottomSheetUtil.unwrapContext

class PopoverWindow : PopupWindow, OnBackPressedListener {
    /**
     * When set, a tap on the popover content also dismisses the window. The other conditions
     * for closing the popover are preserved.
     */
    var dismissOnOutsideTouch = false

    private var anchorView: View
    private var anchorViewTouchable: Boolean
    private var orientation: Orientation
    private var onAnchorClick: (() -> Unit)?
    private var onDismiss: (() -> Unit)?
    private var popoverContentView: View
    private var popupFrame: PopoverFrame
    /**
     * Overwritten by show() with the anchor's real setting and written back to the anchor by
     * dismiss().
     */
    private var wasLongClickable = true

    /**
     * Only read and written on API 26 and above, where View tooltips exist.
     */
    private var savedTooltip: CharSequence? = null

    /**
     * Resolves the string resources and delegates, and a null closeText stays null so the same
     * close-text handling applies.
     */
    constructor(context: Context, anchorView: View, orientation: Orientation, isAnchorViewTouchable: Boolean = true, darkeningPaintColor: Int? = null, hintText: Int, closeText: Int? = null, useHintStyle: Boolean,
                onDismissListener: (() -> Unit)? = null, onAnchorClick: (() -> Unit)? = null) : this(context, anchorView, orientation, isAnchorViewTouchable, darkeningPaintColor, context.getString(hintText), closeText?.let { context.getString(it) }, useHintStyle, onDismissListener, onAnchorClick)

    constructor(context: Context, anchorView: View, orientation: Orientation, isAnchorViewTouchable: Boolean = true, darkeningPaintColor: Int? = null, hintText: String, closeText: String? = null, useHintStyle: Boolean,
                onDismissListener: (() -> Unit)? = null, onAnchorClick: (() -> Unit)? = null) : super(context) {
        this.anchorView = anchorView
        this.orientation = orientation
        this.anchorViewTouchable = isAnchorViewTouchable
        this.onDismiss = onDismissListener
        this.onAnchorClick = onAnchorClick
        popoverContentView = if (useHintStyle) {
            View.inflate(context, R.layout.popover_content_one_time_overlay, null)
        } else {
            View.inflate(context, R.layout.popover_content, null)
        }
        // This accent or background color becomes the arrow's fill color in PopoverFrame.
        val color = if (useHintStyle) {
            context.getThemeDataValue(R.attr.oneTimeOverlayAccentColor)
        } else {
            context.getThemeDataValue(R.attr.popoverBackgroundColor)
        }
        popupFrame = PopoverFrame(context, popoverContentView, color)
        // Without a given color the frame keeps its transparent default, so nothing is dimmed.
        darkeningPaintColor?.let { popupFrame.darkeningPaintColor = it }
        animationStyle = R.style.AnimationPopover
        // With no background and MATCH_PARENT in both directions, the frame covers the whole
        // window and draws its own dimming in dispatchDraw.
        setBackgroundDrawable(null)
        width = WindowManager.LayoutParams.MATCH_PARENT
        height = WindowManager.LayoutParams.MATCH_PARENT
        setContentView(popupFrame)
        // PopoverFrame.onTouchEvent reads this flag to dismiss on touches outside the bubble and
        // the anchor.
        isOutsideTouchable = true
        popoverContentView.findViewById<TextView>(R.id.hint_text).setText(hintText)
        val closeView = popoverContentView.findViewById<TextView>(R.id.close_text)
        setTextOrHide(closeView, closeText)
        closeView.setOnClickListener { dismiss() }
    }

    enum class Orientation {
        VERTICAL, HORIZONTAL
    }

    /**
     * The anchor is restored only under the same anchorViewTouchable condition that show() used to
     * change it, so an untouchable anchor is never modified.
     */
    override fun dismiss() {
        checkUiThread("PopoverWindow:dismiss")
        if (anchorViewTouchable) {
            anchorView.isLongClickable = wasLongClickable
            if (Build.VERSION.SDK_INT >= 26) {
                anchorView.tooltipText = savedTooltip
            }
        }
        isFocusable = false
        super.dismiss()
        // Back-press listener removal mirrors the registration in show(), which also happens only
        // for a FlipboardActivity.
        val activity = unwrapContext(anchorView.context)
        if (activity is FlipboardActivity) {
            activity.removeOnBackPressedListener(this)
        }
        // The callback runs last, after the window is gone and the anchor is restored.
        onDismiss?.invoke()
    }

    fun show() {
        val activity = unwrapContext(anchorView.context)
        if (activity is Activity) {
            if (activity.isFinishing) {
                // Nothing is shown over an activity that is already finishing.
                return
            }
        }
        checkUiThread("PopoverWindow:show")
        // Touches on the anchor are forwarded to anchorView.onTouchEvent, so long-click and
        // tooltip are turned off while the popover is up and saved for dismiss() to restore.
        if (anchorViewTouchable) {
            wasLongClickable = anchorView.isLongClickable
            anchorView.isLongClickable = false
            if (Build.VERSION.SDK_INT >= 26) {
                savedTooltip = anchorView.tooltipText
                anchorView.tooltipText = null
            }
        }
        // Offset 0,0 with a full-size window makes frame coordinates cover the whole window, which
        // the anchor-bounds math in onMeasure relies on.
        showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0)
        isFocusable = true
        if (activity is FlipboardActivity) {
            activity.addOnBackPressedListener(this)
        }

        // Dismiss on a stop event while the popover's activity is not finishing.
        ForegroundTracker.events.observeOnMainThread().bindToView(popupFrame).doOnNext { event: ActivityEvent? -> if (event is ActivityEvent.ActivityStopped && !popupFrame.findActivity().isFinishing) dismiss() }.subscribe()
    }

    /**
     * Consumes the back press only when the popover was actually showing and has now been
     * dismissed, so otherwise the activity handles it normally.
     */
    override fun handleBackPress(): Boolean {
        val showing = isShowing
        if (showing) {
            dismiss()
        }
        return showing
    }

    private inner class PopoverFrame(context: Context, private var contentView: View, arrowFillColor: Int) : FrameLayout(context) {

        private val arrowView: TriangleView
        /**
         * Anchor rectangle in this frame's coordinates, recomputed in every onMeasure and read by
         * onLayout, dispatchDraw and onTouchEvent.
         */
        private var anchorBounds: Rect
        private var anchorLocation: IntArray
        /**
         * Side choices are made in onMeasure and only read in onLayout, so layout depends on a
         * measure pass having run first.
         */
        private var layoutAbove = false
        private var layoutLeft = false
        /**
         * Set when an ACTION_DOWN on the anchor was forwarded, so the later MOVE or UP is
         * forwarded only for a press the anchor has seen.
         */
        private var pressed = false
        /**
         * The setter pushes the color into backgroundPaint, because that paint is created once and
         * is not rebuilt on draw.
         */
        var darkeningPaintColor = getColorCompat(context, android.R.color.transparent)
            set(value) {
                backgroundPaint.color = value
                field = value
            }

        override fun dispatchDraw(canvas: Canvas) {
            // Children draw after this fill and the hole, so the bubble and arrow are not dimmed.
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)
            if (anchorViewTouchable) {
                // Clear a circle over the anchor so it shows through the darkened background.
                canvas.drawCircle(anchorBounds.exactCenterX(), anchorBounds.exactCenterY(), anchorBounds.width() / 2f, clearPaint)
            }
            super.dispatchDraw(canvas)
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            val l: Int
            val t: Int
            val cl: Int
            val ct: Int
            if (orientation == Orientation.VERTICAL) {
                // Vertical case: the arrow is centered horizontally on the anchor, and the bubble
                // is centered too but clamped between 0 and frame width minus bubble width.
                // Example: anchor left 20, width 40, bubble width 300 gives 20 + (40 - 300) / 2 =
                // -110, which is clamped to 0.
                l = anchorBounds.left + (anchorView.measuredWidth - arrowView.measuredWidth) / 2
                t = if (layoutAbove) {
                    // Above the anchor the arrow's bottom touches the anchor's top, and the bubble
                    // sits one arrow height higher still.
                    anchorBounds.top - arrowView.measuredHeight
                } else {
                    anchorBounds.bottom
                }
                cl = clamp(anchorBounds.left + (anchorView.measuredWidth - contentView.measuredWidth) / 2, 0, right - left - contentView.measuredWidth)
                ct = if (layoutAbove) {
                    anchorBounds.top - contentView.measuredHeight - arrowView.measuredHeight
                } else {
                    anchorBounds.bottom + arrowView.measuredHeight
                }
            } else {
                // Horizontal case mirrors the vertical one: the arrow is centered vertically, the
                // bubble sits beside the arrow, and only the bubble's top is clamped to stay
                // within the frame height.
                l = if (layoutLeft) {
                    anchorBounds.left - arrowView.measuredWidth
                } else {
                    anchorBounds.right
                }
                t = anchorBounds.top + (anchorView.measuredHeight - arrowView.measuredHeight) / 2
                cl = if (layoutLeft) {
                    anchorBounds.left - contentView.measuredWidth - arrowView.measuredWidth
                } else {
                    anchorBounds.right + arrowView.measuredWidth
                }
                ct = clamp(anchorBounds.top + (anchorView.measuredHeight - contentView.measuredHeight) / 2, 0, bottom - top - contentView.measuredHeight)
            }
            arrowView.layout(l, t, l + arrowView.measuredWidth, t + arrowView.measuredHeight)
            contentView.layout(cl, ct, cl + contentView.measuredWidth, ct + contentView.measuredHeight)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The arrow is measured with the frame's specs, and its size comes from the setSize
            // call in init.
            arrowView.measure(widthMeasureSpec, heightMeasureSpec)
            // anchorLocation receives the anchor position relative to this frame, and anchorBounds
            // is built from it plus the anchor's width and height.
            getLocationOnScreen(anchorView, this, anchorLocation)
            anchorBounds[anchorLocation[0], anchorLocation[1], anchorLocation[0] + anchorView.width] = anchorLocation[1] + anchorView.height
            val contentWidthAvailable: Int
            val contentHeightAvailable: Int
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)
            if (orientation == Orientation.VERTICAL) {
                // The bubble goes on the side with more room: if the anchor's center is in the
                // lower half, it goes above. Example: height 2000, anchor top 1200, height 100
                // gives 1250 >= 1000, so it goes above with up to 1200 - arrow height - status bar
                // height pixels.
                layoutAbove = anchorBounds.top + anchorView.height / 2 >= height / 2
                if (layoutAbove) {
                    contentHeightAvailable = anchorBounds.top - arrowView.measuredHeight - getStatusBarHeight(context)
                    arrowView.pointDirection = TriangleView.Direction.DOWN
                } else {
                    contentHeightAvailable = height - anchorBounds.bottom - arrowView.measuredHeight
                    arrowView.pointDirection = TriangleView.Direction.UP
                }
                // Width is capped both by the frame width and by the popover_content_max_width
                // dimension.
                contentWidthAvailable = Math.min(width, context.resources.getDimensionPixelSize(R.dimen.popover_content_max_width))
            } else {
                // Same rule across the width: an anchor centered in the right half gets the bubble
                // on its left, with the arrow pointing right.
                layoutLeft = anchorBounds.left + anchorView.width / 2 >= width / 2
                if (layoutLeft) {
                    contentWidthAvailable = anchorBounds.left - arrowView.measuredWidth
                    arrowView.pointDirection = TriangleView.Direction.RIGHT
                } else {
                    contentWidthAvailable = width - anchorBounds.right - arrowView.measuredWidth
                    arrowView.pointDirection = TriangleView.Direction.LEFT
                }
                contentHeightAvailable = Math.min(height - getStatusBarHeight(context), context.resources.getDimensionPixelSize(R.dimen.popover_content_max_width))
            }
            val modeAtMost = MeasureSpec.AT_MOST
            // AT_MOST lets the bubble wrap its content up to the room computed above.
            contentView.measure(MeasureSpec.makeMeasureSpec(contentWidthAvailable, modeAtMost), MeasureSpec.makeMeasureSpec(contentHeightAvailable, modeAtMost))
            // The frame always takes the full spec size because it covers the whole window.
            setMeasuredDimension(width, height)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // Hit-testing uses the bounds from the last measure pass, not a fresh anchor position.
            val touchingAnchor = event.isInsideOf(anchorBounds)
            if (anchorViewTouchable) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> if (touchingAnchor) {
                        pressed = true
                        // A copy is forwarded and recycled so the original event, still used
                        // below, is never changed.
                        val tmp = MotionEvent.obtain(event)
                        anchorView.onTouchEvent(tmp)
                        tmp.recycle()
                    }
                    MotionEvent.ACTION_MOVE -> if (pressed) {
                        // Sliding off the anchor sends ACTION_CANCEL so the anchor drops its
                        // pressed state, and the later UP is then not forwarded.
                        if (!touchingAnchor) {
                            pressed = false
                            val tmp = MotionEvent.obtain(event)
                            tmp.action = MotionEvent.ACTION_CANCEL
                            anchorView.onTouchEvent(tmp)
                            tmp.recycle()
                        }
                    }
                    MotionEvent.ACTION_UP -> if (pressed) {
                        pressed = false
                        val tmp = MotionEvent.obtain(event)
                        anchorView.onTouchEvent(tmp)
                        tmp.recycle()
                    }
                    else -> {
                    }
                }
            }
            // Every event on the anchor is consumed, and release over the anchor dismisses first
            // and then runs the onAnchorClick callback.
            if (anchorViewTouchable && touchingAnchor) {
                if (event.action == MotionEvent.ACTION_UP) {
                    dismiss()
                    onAnchorClick?.invoke()
                }
                return true
            }
            // Touches in the bubble fall through as unhandled unless dismissOnOutsideTouch is set,
            // in which case they are consumed and dismiss on release.
            if (isEventInsideView(event, contentView)) {
                if (dismissOnOutsideTouch) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        dismiss()
                    }
                    return true
                }
            } else if (isOutsideTouchable) {
                // Outside both bubble and anchor, the first event received, usually ACTION_DOWN,
                // dismisses immediately.
                dismiss()
                return true
            }
            return false
        }

        private var backgroundPaint = Paint().apply {
            style = Paint.Style.FILL
            color = darkeningPaintColor
        }

        /**
         * CLEAR erases the circle's pixels to transparent, and anti-aliasing smooths the hole's
         * edge.
         */
        private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }

        init {
            // The content is added before the arrow, so the arrow draws on top where they meet.
            addView(contentView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            arrowView = TriangleView(context)
            arrowView.setFillColor(arrowFillColor)
            arrowView.setSize(context.resources.getDimensionPixelSize(R.dimen.popover_arrow_width), context.resources.getDimensionPixelSize(R.dimen.popover_arrow_height))
            addView(arrowView)
            // Allocated once and reused by each onMeasure so no objects are created per measure.
            anchorBounds = Rect()
            anchorLocation = IntArray(2)
        }
    }
}
