/*
 * Small widget provider whose behavior is all inherited from SectionWidgetProvider.
 */
package flipboard.widget

import widget.SectionWidgetProvider

class FlipboardWidgetSmall : SectionWidgetProvider()
