package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import flipboard.activities.SectionActivity;
import flipboard.activities.ShareActivity;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.notifications.NotificationExpirationReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Links into the app, handed to it as the system would, on the content server stand-in's sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class LinksTest extends ContentServer {
    /** A flipboard://showSection link starts the app's link handler, which opens the section it names with the server's items. */
    @Test
    public void aShowSectionLinkOpensTheAppAtThatSection() {
        // The slash inside the section id is escaped twice: one decoding turns %252F into %2F, and
        // the log check below expects the server to get that %2F form, so the id stays a single
        // path segment.
        Activity section = StartApp.open(new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showSection/flipboard/topic%252Fscience"))
                .addCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(SectionActivity.class, section.getClass());
        String texts = ServerStartTest.textsOf(section);
        assertTrue(texts, texts.contains("a new map of the ocean floor\n"));
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("sections=flipboard/topic%2Fscience"));
    }

    /** A short link goes to the server to be lengthened; the handler opens the section it stands for. */
    @Test
    public void aShortLinkOpensTheSectionItStandsFor() {
        // The section starts only after the server has lengthened the link, so it is taken from
        // what the handler starts next rather than from open.
        Activity handler = StartApp.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://flip.it/Sc1ence")).addCategory(Intent.CATEGORY_BROWSABLE));
        Activity section = StartApp.follow(handler);
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("/v1/social/lengthenURL/"));
        assertEquals(SectionActivity.class, section.getClass());
        assertTrue(ServerStartTest.textsOf(section), ServerStartTest.textsOf(section).contains("a new map of the ocean floor\n"));
    }

    /** Text shared from another app (ACTION_SEND) reaches the flip screen with its url; a signed-in reader flips it into a magazine of theirs. */
    @Test
    public void aSharedUrlIsFlippedIntoAMagazine() {
        Activity home = AccountTest.signedInAtFirstStart("sam@example.com", "flip-5678");
        Activity share = StartApp.open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Worth a read: https://example.com/tides.html"));
        assertEquals(ShareActivity.class, share.getClass());
        String texts = ServerStartTest.textsOf(share);
        assertTrue(texts, texts.contains("  https://example.com/tides.html\n") && texts.contains("weekend reads\n"));
        List<View> lists = new ArrayList<>();
        StartApp.findViews(share.getWindow().getDecorView(), view -> view instanceof ListView, lists);
        ((ListView) lists.get(0)).performItemClick(null, 0, 0);
        // Lets the compose request finish before the log is read.
        StartApp.settle();
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("/v1/social/compose/1002"));
    }

    /** A Branch link opens Branch's launch screen; Branch's service can't be reached, so the app goes on to its home without the link's data. */
    @Test
    public void aBranchLinkOpensTheApp() {
        // A later start rather than a first one.
        StartApp.launch("later");
        Activity opened = StartApp.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://flipboard.app.link/weekend")).addCategory(Intent.CATEGORY_BROWSABLE));
        // Without the link's data the app falls back to its home.
        assertEquals(HomeCarouselActivity.class, opened.getClass());
    }

    /** A flipboard.com link that the handler can't route itself goes to the server to be resolved (resolve/flipboard/url/...), which answers the section it names. */
    @Test
    public void aWebLinkOpensTheSectionItNames() {
        Activity section = StartApp.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://flipboard.com/topic/science")).addCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(SectionActivity.class, section.getClass());
        assertTrue(ServerStartTest.textsOf(section), ServerStartTest.textsOf(section).contains("a new map of the ocean floor\n"));
        assertTrue(ServerStartTest.textsOf(section), ServerStartTest.textsOf(section).contains("science\n"));   // the topic's title
    }

    /**
     * Sam's magazine's section switcher adds contributors: the mail it hands on holds the server's invite link. Dana opens
     * the link: the magazine shows the invite, and her Accept makes her a contributor, whom the switcher then lists.
     */
    @Test
    public void aContributorInviteLinkIsAccepted() {
        Activity home = AccountTest.signedInAtFirstStart("sam@example.com", "flip-5678");
        Activity magazine = PeopleTest.profileFoundBySearch(home, "weekend", "Weekend reads");
        PeopleTest.toolbar(magazine).performClick();
        StartApp.settle();
        tap(ShadowDialog.getLatestDialog(), "Add contributors");
        // The share starts a chooser; the mail itself is the intent wrapped in the chooser's
        // EXTRA_INTENT.
        Intent mail = shadowOf(magazine).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // \w+ stops at the first character that is not a letter, digit or underscore, so
        // punctuation after the link in the mail is left out. find() must succeed here because
        // group() below throws IllegalStateException without a match.
        Matcher link = Pattern.compile("https://flip\\.it/\\w+").matcher(String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT)));
        assertTrue(String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT)), link.find());
        // The inviting reader signs out so that another account can sign in.
        NotificationsTest.signOut(home);

        // Without arguments this signs in a different reader, the one the contributor list later
        // shows.
        home = AccountTest.signedInAtFirstStart();
        // A short link goes through the handler first, so the section is followed from it.
        Activity invited = StartApp.follow(StartApp.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link.group())).addCategory(Intent.CATEGORY_BROWSABLE)));
        assertEquals(SectionActivity.class, invited.getClass());
        tap(ShadowDialog.getLatestDialog(), "Accept");
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("/v1/curator/acceptContributorInvite/1001"));
        PeopleTest.toolbar(invited).performClick();
        StartApp.settle();
        assertTrue(PeopleTest.textsOf(ShadowDialog.getLatestDialog()), PeopleTest.textsOf(ShadowDialog.getLatestDialog()).contains("dana reader\n")
                && PeopleTest.textsOf(ShadowDialog.getLatestDialog()).contains("by sam flipper\n"));
    }

    /** Taps the view in the dialog that shows this text (or the nearest of its parents that takes taps). */
    static void tap(Dialog dialog, String text) {
        List<View> views = new ArrayList<>();
        // contentEquals compares the whole text, case included, whatever CharSequence type the
        // view holds.
        StartApp.findViews(dialog.getWindow().getDecorView(), view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()), views);
        // The first matching view is used. No match throws IndexOutOfBoundsException.
        View view = views.get(0);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        StartApp.settle();
    }

    /** A push message handed to the app's messaging service is posted by the app as a notification; its tap opens the message's link in the app. */
    @Test
    public void aPushMessagesNotificationOpensItsLinkInTheApp() {
        StartApp.launch("later");
        // Uri.encode escapes ':', '/' and '%', so the link stays one value of the
        // &-and-=-separated message. Its %252F becomes %25252F here and is back to the directly
        // opened link's form once the message is decoded.
        Notification posted = StartApp.push("title=Science today&alert=A new map of the ocean floor&actionURL=" + Uri.encode("flipboard://showSection/flipboard/topic%252Fscience"));
        assertEquals("Science today", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("A new map of the ocean floor", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)));
        Activity section = StartApp.tap(posted);
        assertEquals(SectionActivity.class, section.getClass());
        assertTrue(ServerStartTest.textsOf(section), ServerStartTest.textsOf(section).contains("a new map of the ocean floor\n"));
    }

    /** A push message's expireAt schedules its expiry: when the alarm goes off, the app takes the notification away. */
    @Test
    public void aPushMessagesNotificationGoesAtItsExpiry() throws Exception {
        StartApp.launch("later");
        // expireAt is in seconds, one hour ahead. For example, 1700000000000 ms gives 1700000000 +
        // 3600 = 1700003600.
        StartApp.push("title=Low tide&alert=The pools are open until noon&expireAt=" + (System.currentTimeMillis() / 1000 + 3600));
        PendingIntent expiry = null;
        // Other alarms may be scheduled. Only the one aimed at NotificationExpirationReceiver is
        // kept, and alarms without a PendingIntent are skipped. If several match, the last one
        // wins.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
            if (intent != null && intent.getComponent() != null && NotificationExpirationReceiver.class.getName().equals(intent.getComponent().getClassName())) expiry = alarm.operation;
        }
        // Sending the PendingIntent fires the receiver at once, without waiting out the hour. If
        // no alarm matched, expiry is null and this throws.
        expiry.send();
        StartApp.settle();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().size());
    }
}
