/*
 * Section list entry of view type 0 holding a title, optional action name and callback.
 */
package flipboard.gui.section

class ActionItem(
        val title: String?,
        val actionName: String? = null,
        val doAction: () -> Unit = {}
) : SectionListItem2(0)
