package widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import flipboard.service.Section
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetSmall
import io.reactivex.rxjava3.disposables.Disposable

/** The section shown by home screen widgets: asks the widgets to update whenever the section's items change, until released. */
class WidgetSection(context: Context, val section: Section) {
    private val appContext = context.applicationContext

    private val changes: Disposable = section.loadEventsSubject.events().subscribe { requestWidgetUpdate() }

    private fun requestWidgetUpdate() {
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        for (provider in listOf(FlipboardWidgetSmall::class.java, FlipboardWidgetMedium::class.java)) {
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(appContext, provider))
            if (ids.isNotEmpty()) {
                appContext.sendBroadcast(Intent(appContext, provider).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                })
            }
        }
    }

    fun release() {
        changes.dispose()
    }
}
