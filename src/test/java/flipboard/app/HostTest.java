package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import flipboard.activities.DetailActivity;
import flipboard.widget.FlipboardWidgetMedium;
import flipboard.widget.FlipboardWidgetSmall;

/** The app's parts that other programs reach (another app's query, the launcher's widget host), on the content server stand-in's sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class HostTest extends ContentServer {
    /** Another app asks the feeds provider for a category's text items, as the provider's selection args say: it answers with the section's items. */
    @Test
    public void anotherAppsQueryOfTheFeedsProviderReturnsASectionsItems() {
        // The query is made only after the app has opened Science from the server.
        SectionFeedTest.openScience();
        try (Cursor items = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://flipboard.remoteservice.feeds/feeditems"),
                null, null, new String[] {"science", "en", "US", "TEXT"}, null)) {
            // This is false on an empty answer, which fails here before any column is read.
            assertTrue(items.moveToFirst());
            assertEquals("A new map of the ocean floor", items.getString(items.getColumnIndex("title")));
            assertEquals("science-1", items.getString(items.getColumnIndex("_id")));
        }
    }

    /** A widget added to the launcher's home screen shows the cover stories' title and first items; a tap on one opens it in the app, and names the widget's own type beside another widget. */
    @Test
    public void aWidgetShowsTheCoverStoriesAndATapOpensOne() {
        StartApp.pickTopicsAtFirstStart(3);
        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        int widget = launcher.createWidget(FlipboardWidgetMedium.class, R.layout.widget_section);
        // A second widget of another type, so the opened intent's widget_type has to come from the
        // tapped widget.
        launcher.createWidget(FlipboardWidgetSmall.class, R.layout.widget_section);
        assertEquals("Cover stories", ((TextView) launcher.getViewFor(widget).findViewById(R.id.widget_title)).getText().toString());
        TextView first = launcher.getViewFor(widget).findViewById(R.id.widget_item_1);
        assertEquals("Why small phones keep coming back", first.getText().toString());
        first.performClick();
        // Robolectric records the start instead of running it; the activity is built from this
        // intent below.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("FlipboardWidgetMedium", opened.getStringExtra("widget_type"));
        assertEquals(DetailActivity.class.getName(), opened.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(DetailActivity.class, opened).setup().get();
        StartApp.settle();
        List<View> webViews = new ArrayList<>();
        StartApp.findViews(detail.getWindow().getDecorView(), view -> view instanceof WebView, webViews);
        // The article opens at its publisher's address, not at the content server's.
        assertEquals("https://circuit.example/why-small-phones-keep-coming-back", shadowOf((WebView) webViews.get(0)).getLastLoadedUrl());
    }
}
