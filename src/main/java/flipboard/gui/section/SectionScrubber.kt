/*
 * A horizontal scrubber: a label "1", a seek bar taking the width left over, and a label with the
 * page count. Dragging reports the zero-based page index to the registered ScrubberListener, and
 * FlipScrubberListener passes that index to a FlipView. Progress set from code through setPosition
 * is not reported, so moving the bar to follow the flip view does not trigger a new flip.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import flipboard.flip.FlipView

/** Tablet page scrubber: a seek bar over the pages of a section between a first-page and a last-page label. */
class SectionScrubber @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface ScrubberListener {
        fun onPageChosen(pageIndex: Int)
    }

    private val leftLabel = TextView(context).apply { text = "1" }
    private val seekBar = SeekBar(context)
    private val rightLabel = TextView(context)
    private var scrubberListener: ScrubberListener? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(leftLabel)
        // Width 0 with weight 1 gives the seek bar all the width the two labels leave.
        addView(seekBar, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(rightLabel)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags reach the listener, so setPosition moving the bar never calls
                // onPageChosen.
                if (fromUser) scrubberListener?.onPageChosen(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    fun setScrubberListener(listener: ScrubberListener?) {
        scrubberListener = listener
    }

    fun setLeftLabelClick(onClick: () -> Unit) {
        leftLabel.setOnClickListener { onClick() }
    }

    fun setRightLabelClick(onClick: () -> Unit) {
        rightLabel.setOnClickListener { onClick() }
    }

    fun setNumberOfPages(count: Int) {
        // Pages are zero-based: 10 pages give max 9 and progress 0 to 9. A count of 0 gives max 0
        // while the label shows "0".
        seekBar.max = (count - 1).coerceAtLeast(0)
        rightLabel.text = count.toString()
    }

    fun setPosition(pageIndex: Int) {
        seekBar.progress = pageIndex
    }
}

/** Flips [flipView] to the page chosen on the scrubber. */
class FlipScrubberListener(private val flipView: FlipView) : SectionScrubber.ScrubberListener {
    override fun onPageChosen(pageIndex: Int) {
        // The seek bar's progress is used unchanged as the page index.
        flipView.setCurrentPage(pageIndex, false)
    }
}
