package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.concurrent.TimeUnit;

import flipboard.widget.FlipboardWidgetMedium;

/** A home-screen widget's refresh alarm, on its own: the widget manager is built once in a process, with that process's Application. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class WidgetTest extends ContentServer {
    /** The widget's settings (its configure activity, which a launcher opens) set how often it updates: on the alarm the cover stories are fetched again and the widget shows them. */
    @Test
    public void aWidgetUpdatesOnTheAlarmItsSettingsSet() {
        StartApp.pickTopicsAtFirstStart(3);
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int widget = launcher.createWidget(FlipboardWidgetMedium.class, R.layout.widget_section);
        Activity settings = StartApp.open(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
        StartApp.tap(settings, "Widget update hourly");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(TimeUnit.HOURS.toMillis(1), alarm.interval);
        int logged = ContentServer.log.length();
        alarms.fireAlarm(alarm);
        StartApp.settle();
        assertTrue(ContentServer.log.substring(logged), ContentServer.log.substring(logged).contains("sections=auth/flipboard/coverstories"));
        TextView first = launcher.getViewFor(widget).findViewById(R.id.widget_item_1);
        assertEquals("Why small phones keep coming back", first.getText().toString());
        // daily is once a day
        StartApp.tap(settings, "Widget update daily");
        assertEquals(TimeUnit.DAYS.toMillis(1), alarms.peekNextScheduledAlarm().interval);
    }
}
