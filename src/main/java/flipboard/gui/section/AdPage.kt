/*
 * Page view that carries an Ad; at construction it hides its header, if there is one, and marks
 * itself as an image page, and it draws no debug scores.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import flipboard.model.Ad
import flipboard.service.Section

class AdPage internal constructor(context: Context, group: Group, section: Section,
                                  parentSection: Section?,
                                  navFrom: String,
                                    val ad: Ad) : SectionPageView(context, group, section, parentSection, null, navFrom) {

    init {
        headerView?.visibility = View.GONE
        setImagePage(true)
    }

    override fun drawDebugScores(canvas: Canvas, textPaint: Paint) {
        // No-op
    }
}
