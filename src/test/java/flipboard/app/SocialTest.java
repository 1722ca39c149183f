package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.io.File;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.flipboard.bottomsheet.commons.IntentPickerSheetView;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.ShareActivity;
import flipboard.gui.section.item.FeedItemView;
import flipboard.model.FeedItem;

import json.JsonUtil;

import java.util.ArrayList;
import java.util.List;

/** Sharing, flipping and the other social actions on items and sections, on the content server stand-in's sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
// the server keeps what each test changes: less of a source, which hides an article the others tap, comes last
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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
        ListView sheet = (ListView) sheets.get(0);
        int pick = 0;
        while (!notes.equals(((IntentPickerSheetView.ActivityInfo) sheet.getItemAtPosition(pick)).componentName)) pick++;
        sheet.performItemClick(null, pick, 0);
        StartApp.settle();
        Intent sent = shadowOf(detail).getNextStartedActivity();
        assertEquals(notes, sent.getComponent());
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("/v1/social/shortenURL/"));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), sent.getStringExtra(Intent.EXTRA_TEXT).contains("/s/"));
    }

    /** An item's social service is Flipboard only when its own social id is Flipboard's; another service's item that Flipboard also knows keeps its service, whose account its likes use. */
    @Test
    public void anItemOfAnotherServiceKeepsItsServiceThoughFlipboardKnowsIt() {
        FeedItem tweet = JsonUtil.fromJson("{\"service\":\"twitter\",\"socialId\":\"t-1\",\"flipboardSocialId\":\"f-1\"}", FeedItem.class);
        assertEquals("twitter", tweet.socialServiceName());
        FeedItem flip = JsonUtil.fromJson("{\"service\":\"twitter\",\"socialId\":\"f-1\",\"flipboardSocialId\":\"f-1\"}", FeedItem.class);
        assertEquals("flipboard", flip.socialServiceName());
    }

    /** A signed-in reader's section Share asks the server for the section's link and flips it into their magazine from the sheet it shows. */
    @Test
    public void aSectionIsSharedIntoAMagazine() {
        Activity home = signedInWithAMagazine();
        StartApp.tap(home, "Following");
        Activity section = StartApp.tap(home, "Technology");
        List<View> bars = new ArrayList<>();
        StartApp.findViews(section.getWindow().getDecorView(), view -> view instanceof Toolbar && ((Toolbar) view).getMenu().findItem(R.id.menu_share) != null, bars);
        perform(((Toolbar) bars.get(0)).getMenu(), R.id.menu_share);
        StartApp.tap(section, "Bike rides");
        StartApp.settle();
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("/v1/social/shortenSection/1001"));
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("/v1/social/compose/1001"));
    }

    /** A signed-in reader flips an article (one whose sourceURL is relative, on the server) from the feed's flip button, and again from its detail's flip item, into their magazine, which the server keeps: the magazine, opened from the profile, shows it by its title. */
    @Test
    public void articlesAreFlippedFromTheFeedAndTheDetailIntoAMagazine() {
        Activity home = signedInWithAMagazine();
        int logged = ContentServer.log.length();
        // Science, which she doesn't follow, opened by its flipboard.com link
        Activity section = StartApp.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://flipboard.com/topic/science")).addCategory(Intent.CATEGORY_BROWSABLE));
        List<View> flips = new ArrayList<>();
        StartApp.findViews(section.getWindow().getDecorView(), view -> view.getId() == R.id.feed_item_flip_button && view.hasOnClickListeners(), flips);
        flips.get(0).performClick();
        StartApp.settle();
        StartApp.tap(section, "Bike rides");
        StartApp.settle();
        String page = ServerStartTest.textsOf(section);
        assertTrue(page, page.contains("a new map of the ocean floor\n"));
        Activity detail = StartApp.tap(section, "A new map of the ocean floor");
        perform(((Toolbar) detail.findViewById(R.id.toolbar)).getMenu(), R.id.view_author_item);
        StartApp.tap(detail, "Bike rides");
        StartApp.settle();
        String requests = ContentServer.log.substring(logged);
        assertEquals(requests, 2, requests.split("/v1/social/compose/1001").length - 1);
        StartApp.tap(home, "Settings profile");
        String magazine = ServerStartTest.textsOf(StartApp.tap(home, "Bike rides"));
        assertTrue(magazine, magazine.contains("a new map of the ocean floor\n"));
    }

    /** A signed-in reader's own magazine, one the server held (accounts.json's), opened from the profile's grid offers compose (the toolbar's post item) and no Follow: a text alone, posted there, goes into the magazine on the server, and compose closes. */
    @Test
    public void aTextIsPostedIntoAMagazineFromCompose() {
        Activity home = AccountTest.signedInAtFirstStart("sam@example.com", "flip-5678");
        StartApp.tap(home, "Settings profile");
        Activity magazine = StartApp.tap(home, "Weekend reads");
        assertNull(PeopleTest.toolbar(magazine).getMenu().findItem(R.id.menu_follow));
        int logged = ContentServer.log.length();
        perform(PeopleTest.toolbar(magazine).getMenu(), R.id.menu_compose);
        Activity compose = StartApp.follow(magazine);
        ((EditText) compose.findViewById(R.id.flip_compose_text)).setText("Rode to the coast today");
        compose.findViewById(R.id.flip_compose_post_button).performClick();
        StartApp.settle();
        assertTrue(ContentServer.log.substring(logged), ContentServer.log.substring(logged).contains("/v1/social/compose/1002"));
        assertTrue(compose.isFinishing());
    }

    /** Compose's photo option: the image picked from the library is uploaded to the server (reserveURL, imageURL) before the post goes into the magazine. */
    @Test
    public void anImagePickedInComposeIsUploadedWithThePost() {
        Activity magazine = PeopleTest.profileFoundBySearch(signedInWithAMagazine(), "bike", "Bike rides");
        int logged = ContentServer.log.length();
        perform(PeopleTest.toolbar(magazine).getMenu(), R.id.menu_compose);
        Activity compose = StartApp.follow(magazine);
        compose.findViewById(R.id.photos_option).performClick();
        StartApp.settle();
        Intent picker = shadowOf(compose).getNextStartedActivityForResult().intent;
        shadowOf(compose).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("stubs/server/sample/articles/tide-pools.png").getAbsoluteFile())));
        StartApp.settle();
        compose.findViewById(R.id.flip_compose_post_button).performClick();
        StartApp.settle();
        String requests = ContentServer.log.substring(logged);
        assertTrue(requests, requests.contains("/v1/social/reserveURL/1001") && requests.contains("/v1/social/imageURL/1001") && requests.contains("/v1/social/compose/1001"));
    }

    /** A signed-in reader's item overflow offers less of its source: the server keeps the reader's negative preference for the author, the user state that the server keeps hides the item, and the section opened again comes without it. */
    @Test
    public void lessOfASourceHidesItsItem() {
        Activity home = AccountTest.signedInAtFirstStart();
        StartApp.tap(home, "Following");
        Activity section = StartApp.tap(home, "Technology");
        int logged = ContentServer.log.length();
        overflowAction(section, "Why small phones keep coming back", "Less of Priya Natarajan");
        // the user state goes to the server five seconds after a change
        for (int i = 0; i < 4; i++) StartApp.settle();
        assertTrue(ContentServer.log.substring(logged), ContentServer.log.substring(logged).contains("/v1/social/putState/1001"));
        assertTrue(ContentServer.log.substring(logged), ContentServer.log.substring(logged).contains("/v1/flipboard/negativePreferences/1001 uid=1001 type=author"));
        section.finish();
        String texts = ServerStartTest.textsOf(StartApp.tap(home, "Technology"));
        assertTrue(texts, texts.contains("technology\n") && !texts.contains("why small phones keep coming back\n"));
    }

    /** A signed-in reader's item overflow Report lists the reasons; Flag inappropriate asks to confirm, the server keeps the flag with its reason, and the item is hidden (the reader's user state, which a signed-out reader's app has none of): the section opened again comes without it. */
    @Test
    public void anItemIsFlaggedWithAReasonFromItsOverflow() {
        Activity home = AccountTest.signedInAtFirstStart("sam@example.com", "flip-5678");
        StartApp.tap(home, "Following");
        Activity section = StartApp.tap(home, "Science");
        int logged = ContentServer.log.length();
        overflowAction(section, "A new map of the ocean floor", "Report");
        PeopleTest.sheetAction("Flag inappropriate");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertTrue(ContentServer.log.substring(logged), ContentServer.log.substring(logged).contains("/v1/social/flagItem/") && ContentServer.log.substring(logged).contains(" type=inappropriate"));
        section.finish();
        String texts = ServerStartTest.textsOf(StartApp.tap(home, "Science"));
        assertTrue(texts, texts.contains("science\n") && !texts.contains("a new map of the ocean floor\n"));
    }

    /** A signed-in reader opens a community group found by search and joins it from its toolbar's join button: the server keeps the join, the button says so, and the members list (a tap on the title) shows the reader. */
    @Test
    public void aReaderJoinsACommunityAndIsListedAmongItsMembers() {
        Activity community = PeopleTest.profileFoundBySearch(AccountTest.signedInAtFirstStart(), "birders", "Backyard Birders");
        int logged = ContentServer.log.length();
        StartApp.tap(community, "Join group");
        PeopleTest.sheetAction("Join group");
        assertTrue(ContentServer.log.substring(logged), ContentServer.log.substring(logged).contains("/v1/community/join/1001"));
        String texts = ServerStartTest.textsOf(community);
        assertTrue(texts, texts.contains("group joined\n") && !texts.contains("join group\n"));
        PeopleTest.toolbar(community).performClick();
        StartApp.settle();
        List<View> sheets = new ArrayList<>();
        StartApp.findViews(((FlipboardActivity) community).bottomSheet, view -> view instanceof TextView && "Dana Reader".contentEquals(((TextView) view).getText()), sheets);
        assertTrue(ContentServer.log.toString(), !sheets.isEmpty());
        StringBuilder sheet = new StringBuilder();
        StartApp.collectTexts(((FlipboardActivity) community).bottomSheet, sheet);
        assertTrue(sheet.toString(), sheet.toString().contains("A community group for the birds at your feeder.") && !sheet.toString().contains("null"));
    }

    /** A signed-in reader's share sheet offers their Flipboard account: the flip screen gets the item's link and flips it into one of their magazines. */
    @Test
    public void anArticleSharedToTheReadersFlipboardIsFlippedIntoAMagazine() {
        Activity home = signedInWithAMagazine();
        StartApp.tap(home, "Following");
        Activity detail = StartApp.tap(StartApp.tap(home, "Technology"), "Why small phones keep coming back");
        perform(((Toolbar) detail.findViewById(R.id.toolbar)).getMenu(), R.id.share_link_item);
        List<View> sheets = new ArrayList<>();
        StartApp.findViews(((FlipboardActivity) detail).bottomSheet, view -> view instanceof ListView, sheets);
        ((ListView) sheets.get(0)).performItemClick(null, 0, 0);
        StartApp.settle();
        Activity flip = StartApp.follow(detail);
        assertEquals(ShareActivity.class, flip.getClass());
        List<View> lists = new ArrayList<>();
        StartApp.findViews(flip.getWindow().getDecorView(), view -> view instanceof ListView, lists);
        int logged = ContentServer.log.length();
        ((ListView) lists.get(0)).performItemClick(null, 0, 0);
        StartApp.settle();
        assertTrue(ContentServer.log.substring(logged), ContentServer.log.substring(logged).contains("/v1/social/compose/1001"));
    }

    /** Taps the action that shows this text in the overflow sheet of the item titled so. */
    static void overflowAction(Activity section, String title, String text) {
        List<View> items = new ArrayList<>();
        StartApp.findViews(section.getWindow().getDecorView(), view -> view instanceof FeedItemView && ((TextView) view.findViewById(R.id.feed_item_title)).getText().toString().equals(title), items);
        items.get(0).findViewById(R.id.feed_item_overflow_button).performClick();
        StartApp.settle();
        List<View> actions = new ArrayList<>();
        StartApp.findViews(ShadowDialog.getLatestDialog().getWindow().getDecorView(), view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()), actions);
        View action = actions.get(0);
        while (!action.hasOnClickListeners()) action = (View) action.getParent();
        action.performClick();
        StartApp.settle();
    }

    /** A first start, signed in from the profile, with a magazine made there ("Bike rides"). */
    static Activity signedInWithAMagazine() {
        Activity home = AccountTest.signedInAtFirstStart();
        home.findViewById(R.id.create_magazine_fab).performClick();
        StartApp.settle();
        List<View> choices = new ArrayList<>();
        StartApp.findViews(ShadowDialog.getLatestDialog().getWindow().getDecorView(), view -> view instanceof TextView && "Create magazine option".contentEquals(((TextView) view).getText()), choices);
        View choice = choices.get(0);
        while (!choice.hasOnClickListeners()) choice = (View) choice.getParent();
        choice.performClick();
        Activity create = StartApp.follow(home);
        ((EditText) create.findViewById(R.id.title)).setText("Bike rides");
        create.findViewById(R.id.createButton).performClick();
        StartApp.settle();
        return home;
    }

    static void perform(Menu menu, int id) {
        menu.performIdentifierAction(id, 0);
        StartApp.settle();
    }
}
