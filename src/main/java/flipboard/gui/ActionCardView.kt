/*
 * A ConstraintLayout card that inflates its layout into itself and exposes a title, a description
 * and two icon buttons found in that layout.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.res3.IdRes
import res.LayoutRes
import res.StyleRes

class ActionCardView : ConstraintLayout {
    val titleTextView: TextView by bind(IdRes.action_card_title)
    val descriptionTextView: TextView by bind(IdRes.action_card_description)
    val actionButtonPrimary: IconButton by bind(IdRes.action_card_primary_button)
    val actionButtonSecondary: IconButton by bind(IdRes.action_card_secondary_button)

    @JvmOverloads
    constructor(
            context: Context,
            attrs: AttributeSet? = null,
            defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr, StyleRes.ActionCard) {
        LayoutInflater.from(context).inflate(LayoutRes.action_card_view, this)
    }
}
