package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import flipboard.activities.CommentsActivity;
import flipboard.preference.FLPreferenceActivity;

import java.util.ArrayList;
import java.util.List;

/** The notifications tab, which the content server stand-in fills from what other readers did, and the push settings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class NotificationsTest extends ContentServer {
    /**
     * Dana comments on an article that Sam flipped into his magazine (the sample's), and signs out; Sam signs in: his
     * notifications are counted beside the tab, and the tab lists Dana's comment (the push that told of it leaves the
     * tray); a tap opens the article's comments.
     */
    @Test
    public void aCommentOnAFlippedArticleShowsInTheFlippersNotifications() {
        Activity home = StartApp.pickTopicsAtFirstStart(3);
        StartApp.tap(home, "Following");
        Activity comments = AccountTest.openReply(StartApp.tap(StartApp.tap(home, "Science"), "A new map of the ocean floor"));
        ((EditText) comments.findViewById(R.id.comment_input)).setText("What a map");
        comments.findViewById(R.id.send_button).performClick();
        // A send while signed out asks for sign-in first, so the comment is sent again afterwards.
        AccountTest.signInWithTheSampleAccount(StartApp.follow(comments));
        comments.findViewById(R.id.send_button).performClick();
        StartApp.settle();
        // The commenter signs out so that the magazine's owner can sign in.
        signOut(home);

        home = AccountTest.signedInAtFirstStart("sam@example.com", "flip-5678");
        // The count shows as its own text right after the tab's label.
        assertTrue(ServerStartTest.textsOf(home), ServerStartTest.textsOf(home).contains("  settings notifications\n  1\n"));
        // Sam opens the app again (the system would have resumed the home covered by the login screen; StartApp does not)
        home = StartApp.launch("later");
        // The push is posted before the tab opens, because opening the tab is what clears it from
        // the tray.
        StartApp.push("title=Dana Reader&alert=Dana Reader commented on A new map of the ocean floor");
        StartApp.tap(home, "Settings notifications");
        String texts = ServerStartTest.textsOf(home);
        assertTrue(texts, texts.contains("dana reader commented on \u201ca new map of the ocean floor\u201d, which you flipped into weekend reads: what a map\n"));
        assertEquals(0, shadowOf(home.getSystemService(NotificationManager.class)).getAllNotifications().size());
        List<View> lists = new ArrayList<>();
        StartApp.findViews(home.getWindow().getDecorView(), view -> view.getId() == R.id.notifications_list, lists);
        ((ListView) lists.get(0)).performItemClick(null, 0, 0);
        Activity opened = StartApp.follow(home);
        assertEquals(CommentsActivity.class, opened.getClass());
        assertTrue(ServerStartTest.textsOf(opened), ServerStartTest.textsOf(opened).contains("what a map\n"));
    }

    /** Signs the reader out from the profile's settings. */
    static void signOut(Activity home) {
        StartApp.tap(home, "Settings profile");
        Activity settings = StartApp.tap(home, "Settings");
        StartApp.tap(settings, "Settings profile");
        StartApp.tap(settings, "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();
    }

    /** The notifications tab's push button opens the push settings, whose switches the server's config groups. */
    @Test
    public void theNotificationsTabsPushButtonOpensTheSwitches() {
        Activity home = StartApp.pickTopicsAtFirstStart(3);
        StartApp.tap(home, "Settings notifications");
        home.findViewById(R.id.push_open_button).performClick();
        Activity settings = StartApp.follow(home);
        assertEquals(FLPreferenceActivity.class, settings.getClass());
        String texts = ServerStartTest.textsOf(settings);
        assertTrue(texts, texts.contains("push notification group social\n") && texts.contains("new followers\n"));
    }
}
