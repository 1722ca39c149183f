/*
 * Pull-to-refresh indicator whose arrow and label follow willRefresh. Each change turns the arrow
 * 180 degrees over 300 ms and swaps the label between two string resources, which callers may
 * replace.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import flipboard.gui.FLTextView
import flipboard.gui.bindView
import res.R

class PullToRefreshPage(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
	private val arrowView: View by bindView(R.id.pull_to_refresh_arrow)
	val textView: FLTextView by bindView(R.id.pull_to_refresh_text)

	/**
	 * These IDs are only read when willRefresh changes, so replacing one affects only the label
	 * shown at the next change.
	 */
	var stateNotOverFlipTextId: Int = R.string.pull_to_refresh_not_over_flip
	var stateOverFlipTextId: Int = R.string.pull_to_refresh_over_flip

	var willRefresh = false
		set(value) {
			// Only a real change animates, so repeated sets with the same value never spin the
			// arrow. Because rotationBy is relative, each +180 is paired with a later -180.
			if (value != field) {
				field = value

				if (field) {
					arrowView.animate().rotationBy(180f).setDuration(300).start()
					textView.setText(stateOverFlipTextId)
				} else {
					arrowView.animate().rotationBy(-180f).setDuration(300).start()
					textView.setText(stateNotOverFlipTextId)
				}
			}
		}
}
