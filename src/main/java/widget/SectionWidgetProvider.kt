/*
 * Each callback calls CoreInitializer.initialize before using FlipboardWidgetManager; updates
 * build and push a WidgetSection's views for every given id, and deletions hand the ids back to
 * the manager.
 */
package widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import flipboard.app.CoreInitializer
import flipboard.widget.FlipboardWidgetManager

/** Home screen widget showing a section: keeps a [WidgetSection] for each widget, shows its views, and keeps the periodic refresh alarm. */
open class SectionWidgetProvider : AppWidgetProvider() {

    override fun onEnabled(context: Context) {
        CoreInitializer.initialize(context)
        // onEnabled fires only when the first widget of this provider is placed, so the alarm is
        // not rescheduled on every update.
        FlipboardWidgetManager.getInstance().scheduleAlarm(FlipboardWidgetManager.getUpdateInterval().intervalMillis)
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        CoreInitializer.initialize(context)
        val widgetManager = FlipboardWidgetManager.getInstance()
        widgetManager.ensureObserving()
        for (widgetId in appWidgetIds) {
            val widgetSection = widgetManager.getOrCreateWidgetSection(context, widgetId)
            // javaClass is the runtime class, so each subclass passes its own simple name as the
            // widget type.
            appWidgetManager.updateAppWidget(widgetId, widgetSection.buildViews(javaClass.simpleName))
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        CoreInitializer.initialize(context)
        FlipboardWidgetManager.getInstance().onWidgetsRemoved(appWidgetIds)
    }
}
