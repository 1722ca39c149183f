package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import flipboard.activities.FlipboardActivity;

import java.util.ArrayList;
import java.util.List;

/** Sharing, flipping and the other social actions on items and sections, on the content server stand-in's sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class SocialTest extends ContentServer {
    /** The detail's "Share link item" shows the share sheet; the app picked there gets the item's short link from the server. */
    @Test
    public void anArticleSharedFromItsDetailSendsTheServersShortLink() throws Exception {
        Activity detail = StartApp.tap(SectionFeedTest.openScience(), "A new map of the ocean floor");
        // an app on the device that takes shared text
        ComponentName notes = new ComponentName("org.example.notes", "org.example.notes.ShareActivity");
        shadowOf(detail.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(detail.getPackageManager()).addIntentFilterForActivity(notes, filter);
        perform(((Toolbar) detail.findViewById(R.id.toolbar)).getMenu(), R.id.share_link_item);
        List<View> sheets = new ArrayList<>();
        StartApp.findViews(((FlipboardActivity) detail).bottomSheet, view -> view instanceof ListView, sheets);
        ((ListView) sheets.get(0)).performItemClick(null, 0, 0);
        StartApp.settle();
        Intent sent = shadowOf(detail).getNextStartedActivity();
        assertEquals(notes, sent.getComponent());
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("/v1/social/shortenURL/"));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains("/s/"));
    }

    static void perform(Menu menu, int id) {
        menu.performIdentifierAction(id, 0);
        StartApp.settle();
    }
}
