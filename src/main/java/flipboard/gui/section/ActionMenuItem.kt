/*
 * A menu entry: a name, optional description, icon resource id and the callback to run.
 */
package flipboard.gui.section

class ActionMenuItem(val actionName: String,
                     val actionDescription: String?,
                     val actionIconResId: Int,
                     val doAction: () -> Unit) : SectionListItem2(1)
