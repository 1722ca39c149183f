/*
 * Building a WidgetSection subscribes to the section's load events. Each event broadcasts
 * ACTION_APPWIDGET_UPDATE to the small and medium widget providers so that they redraw through
 * their update callbacks. The subscription lasts until release, so release must be called once no
 * widget shows this section, or events keep sending broadcasts.
 */
package widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import app.android.util.PendingIntentFlags.applyMutabilityFlag
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.app.R
import flipboard.service.Section
import flipboard.util.ActivityIntents
import flipboard.widget.FlipboardWidgetMedium
import flipboard.widget.FlipboardWidgetSmall
import io.reactivex.rxjava3.disposables.Disposable

/** The section shown by home screen widgets: builds their views, and asks the widgets to update whenever the section's items change, until released. */
class WidgetSection(context: Context, val section: Section) {
    /**
     * The application context is kept rather than the caller's, so a long-lived WidgetSection
     * holds no activity or receiver context.
     */
    private val appContext = context.applicationContext

    /**
     * Every load event, whatever its payload, triggers a full update request, from the moment the
     * object is built.
     */
    private val changes: Disposable = section.loadEventsSubject.events().subscribe { requestWidgetUpdate() }

    private fun requestWidgetUpdate() {
        val appWidgetManager = AppWidgetManager.getInstance(appContext)
        for (provider in listOf(FlipboardWidgetSmall::class.java, FlipboardWidgetMedium::class.java)) {
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(appContext, provider))
            // A provider with no placed widgets is skipped; the explicit intent reaches only that
            // provider class.
            if (ids.isNotEmpty()) {
                appContext.sendBroadcast(Intent(appContext, provider).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                })
            }
        }
    }

    /** The widget's views: the section's title, which opens the app, and its first items, each of which opens the item. */
    fun buildViews(widgetType: String): RemoteViews {
        val views = RemoteViews(appContext.packageName, R.layout.widget_section)
        views.setTextViewText(R.id.widget_title, section.displayTitle)
        val launch = Intent(appContext, LaunchActivity::class.java)
            .putExtra("launch_from", "widget")
            .putExtra(FlipboardActivity.widgetTypeExtra, widgetType)
            .putExtra(FlipboardActivity.widgetTapTypeExtra, "title")
        // each widget type has its own request codes, so that its pending intents keep its own extras
        val requestCode = widgetType.hashCode()
        // FLAG_UPDATE_CURRENT makes an existing pending intent with this request code take the new
        // extras, and the intent is made immutable.
        views.setOnClickPendingIntent(R.id.widget_title, PendingIntent.getActivity(appContext, requestCode, launch, PendingIntent.FLAG_UPDATE_CURRENT.applyMutabilityFlag(false)))
        // An entry that carries sub-items is replaced by them, and entries without a stripped
        // title are dropped: [A(items=[B, C]), D(no title), E] gives [B, C, E] when B and C have
        // titles.
        val items = section.ensureItems().flatMap { it.items ?: listOf(it) }.filter { it.strippedTitle != null }
        for ((index, viewId) in listOf(R.id.widget_item_1, R.id.widget_item_2, R.id.widget_item_3).withIndex()) {
            val item = items.getOrNull(index)
            // A slot with no item gets null text, which blanks it when there are fewer than three
            // items.
            views.setTextViewText(viewId, item?.strippedTitle)
            if (item != null) {
                val open = ActivityIntents.buildItemIntent(appContext, item.id, section.remoteId, false, "widget")
                    .putExtra("extra_opened_from_widget", true)
                    .putExtra(FlipboardActivity.widgetTypeExtra, widgetType)
                    .putExtra(FlipboardActivity.widgetTapTypeExtra, "item")
                // Item slots use the title's code plus 1 to 3, so a hash of 100 gives 101, 102 and
                // 103; Int addition wraps, so all four codes stay distinct.
                views.setOnClickPendingIntent(viewId, PendingIntent.getActivity(appContext, requestCode + index + 1, open, PendingIntent.FLAG_UPDATE_CURRENT.applyMutabilityFlag(false)))
            }
        }
        return views
    }

    fun release() {
        changes.dispose()
    }
}
