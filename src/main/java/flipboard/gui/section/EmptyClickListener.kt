/*
 * Click handler that does nothing when invoked, visible only inside this file.
 */
package flipboard.gui.section

import android.view.View

private object EmptyClickListener : (View) -> Unit {
    override fun invoke(view: View) {}
}
