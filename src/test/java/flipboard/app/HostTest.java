package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's parts that other programs reach (another app's query, the launcher's widget host), on the content server stand-in's sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class HostTest extends ContentServer {
    /** Another app asks the feeds provider for a category's text items, as the provider's selection args say: it answers with the section's items. */
    @Test
    public void anotherAppsQueryOfTheFeedsProviderReturnsASectionsItems() {
        SectionFeedTest.openScience();
        try (Cursor items = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://flipboard.remoteservice.feeds/feeditems"),
                null, null, new String[] {"science", "en", "US", "TEXT"}, null)) {
            assertTrue(items.moveToFirst());
            assertEquals("A new map of the ocean floor", items.getString(items.getColumnIndex("title")));
            assertEquals("science-1", items.getString(items.getColumnIndex("_id")));
        }
    }
}
