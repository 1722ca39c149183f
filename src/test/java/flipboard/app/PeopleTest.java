/*
 * Robolectric tests drive the signed-in app through search, profiles, comments, settings and
 * magazine menus, then check the request paths recorded in ContentServer.log and the texts that
 * dialogs show. Most tests note the log's length before acting and search only what was written
 * after it, so requests made during sign-in cannot satisfy an assertion. The package-visible
 * static helpers find views by type or exact text under a window's decor view, click them and call
 * StartApp.settle, so queued work finishes before the next look. Every step relies on
 * ShadowDialog.getLatestDialog being the dialog the previous step opened.
 */
package flipboard.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Following and blocking another reader, from their profile section, on the content server stand-in's sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PeopleTest extends ContentServer {
    /** The profile's section switcher (a tap on its title) shows the server's follower count and follows the reader; opened again, it shows the count changed and Following, which unfollows; the switcher opened again shows the count changed back. */
    @Test
    public void aReaderIsFollowedAndUnfollowedFromTheirProfile() {
        Activity home = AccountTest.signedInAtFirstStart();
        Activity profile = profileFoundBySearch(home, "sam", "Sam Flipper");
        // Marks where the log stood before the follow, so the later substring(logged) checks see
        // only this test's own requests.
        int logged = ContentServer.log.length();
        String before = switcher(profile);
        // The texts are passed as the assertion message, so a failure prints what the switcher
        // actually showed.
        assertTrue(before, before.contains("  0·"));
        // switcher has just opened this dialog, so it is still the latest one.
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        shown.findViewById(R.id.follow_button).performClick();
        // Settling lets the follow request reach the server before the log is read.
        StartApp.settle();
        assertTrue(ContentServer.log.substring(logged), ContentServer.log.substring(logged).contains("/v1/social/follow/1001"));
        // the switcher opened again shows the server's new count, and Following
        String following = switcher(profile);
        assertTrue(following, following.contains("  count one·"));
        View followingIcon = ShadowDialog.getLatestDialog().findViewById(R.id.following_icon);
        assertTrue(followingIcon.isShown());
        followingIcon.performClick();
        StartApp.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertTrue(ContentServer.log.substring(logged), ContentServer.log.substring(logged).contains("/v1/social/unfollow/1001"));
        String after = switcher(profile);
        assertTrue(after, after.contains("  0·"));
    }

    /** The "more" of Sam's comment on a Technology article (the sample's) offers to block him, which the server keeps; Settings → Blocked users lists him, and a tap there unblocks him. */
    @Test
    public void aCommentsAuthorIsBlockedFromTheCommentAndUnblockedInTheSettings() {
        Activity home = AccountTest.signedInAtFirstStart();
        StartApp.tap(home, "Following");
        // The article is reached through the Technology section, and its reply screen is opened
        // from it.
        Activity comments = AccountTest.openReply(StartApp.tap(StartApp.tap(home, "Technology"), "Why small phones keep coming back"));
        TextView actions = comments.findViewById(R.id.comment_actions_text);
        // Collects every ClickableSpan across the whole actions text and takes the last one; an
        // empty array would throw ArrayIndexOutOfBoundsException.
        ClickableSpan[] links = ((Spanned) actions.getText()).getSpans(0, actions.getText().length(), ClickableSpan.class);
        links[links.length - 1].onClick(actions);
        StartApp.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        StartApp.settle();
        // Unlike the first test, this one reads the whole log, so a block request made earlier in
        // the same run would also pass.
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("/v1/social/block/1001"));
        // Finishing the comments screen brings the home activity back before its taps.
        comments.finish();
        StartApp.tap(home, "Settings profile");
        Activity settings = StartApp.tap(home, "Settings");
        // The scroll target is written in lowercase and ends in a newline, the same form as the
        // texts compared below.
        AccountTest.scrollTo(settings, "settings blocked users\n");
        Activity blocked = StartApp.tap(settings, "Settings blocked users");
        StartApp.settle();
        assertTrue(ServerStartTest.textsOf(blocked), ServerStartTest.textsOf(blocked).contains("sam flipper\n"));
        List<View> lists = new ArrayList<>();
        // Takes the first ListView on the blocked users screen and taps its first row.
        StartApp.findViews(blocked.getWindow().getDecorView(), view -> view instanceof ListView, lists);
        ((ListView) lists.get(0)).performItemClick(null, 0, 0);
        StartApp.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        // After the positive button confirms, the lowercase "sam flipper" line must be gone from
        // the screen.
        assertTrue(ServerStartTest.textsOf(blocked), !ServerStartTest.textsOf(blocked).contains("sam flipper\n"));
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("/v1/social/unblock/1001"));
    }

    /** A reader's own magazine, found by search, offers the magazine's menu (the toolbar's overflow) and adds the magazine to the home carousel from it. */
    @Test
    public void anOwnMagazinesOverflowAddsItToHome() {
        Activity home = SocialTest.signedInWithAMagazine();
        Activity magazine = profileFoundBySearch(home, "bike", "Bike rides");
        int logged = ContentServer.log.length();
        // Performing the overflow item opens the action sheet that sheetAction then searches.
        SocialTest.perform(toolbar(magazine).getMenu(), R.id.menu_overflow);
        sheetAction("Action sheet add to home");
        assertTrue(ContentServer.log.substring(logged), ContentServer.log.substring(logged).contains("/v1/userstate/addCarouselFavorites/1001"));
    }

    /** A reader's own magazine's menu (the toolbar's overflow) edits its title and deletes it, on the server. */
    @Test
    public void anOwnMagazineIsRenamedAndDeletedFromItsMenu() {
        Activity home = SocialTest.signedInWithAMagazine();
        Activity magazine = profileFoundBySearch(home, "bike", "Bike rides");
        int logged = ContentServer.log.length();
        SocialTest.perform(toolbar(magazine).getMenu(), R.id.menu_overflow);
        // Two sheet steps lead to the edit dialog: first the magazine's edit entry, then the
        // editing sheet's edit action.
        sheetAction("Edit Bike rides");
        sheetAction("Magazine editing edit");
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        List<View> fields = new ArrayList<>();
        StartApp.findViews(edit.getWindow().getDecorView(), view -> view instanceof EditText, fields);
        ((EditText) fields.get(0)).setText("Trail rides");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertTrue(ContentServer.log.substring(logged), ContentServer.log.substring(logged).contains("/v1/curator/editMagazine/1001"));
        // The slice from the same logged mark covers both the edit request and the destroy
        // request.
        SocialTest.perform(toolbar(magazine).getMenu(), R.id.menu_overflow);
        sheetAction("Action sheet delete section");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        assertTrue(ContentServer.log.substring(logged), ContentServer.log.substring(logged).contains("/v1/curator/destroyMagazine/1001"));
    }

    /** Searches the Explore tab for the query and opens the result listed under that name. */
    static Activity profileFoundBySearch(Activity home, String query, String name) {
        Activity search = StartApp.tap(home, "Explore");
        List<View> fields = new ArrayList<>();
        StartApp.findViews(search.getWindow().getDecorView(), view -> view instanceof EditText, fields);
        ((EditText) fields.get(0)).setText(query);
        // Settling lets the results for the query appear before the name is tapped.
        StartApp.settle();
        return StartApp.tap(search, name);
    }

    /** The profile's section switcher, opened by a tap on the page's title: its texts. */
    static String switcher(Activity section) {
        // A tap on the toolbar itself opens the switcher dialog.
        toolbar(section).performClick();
        StartApp.settle();
        return textsOf(ShadowDialog.getLatestDialog());
    }

    /** Taps the action that shows this text in the action sheet shown. */
    static void sheetAction(String text) {
        List<View> actions = new ArrayList<>();
        // contentEquals compares characters only, so a Spanned text matches a plain String of the
        // same characters.
        StartApp.findViews(ShadowDialog.getLatestDialog().getWindow().getDecorView(), view -> view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText()), actions);
        assertTrue(textsOf(ShadowDialog.getLatestDialog()), !actions.isEmpty());
        View action = actions.get(0);
        while (!action.hasOnClickListeners()) action = (View) action.getParent();
        action.performClick();
        StartApp.settle();
    }

    static String textsOf(android.app.Dialog dialog) {
        StringBuilder texts = new StringBuilder();
        StartApp.collectTexts(dialog.getWindow().getDecorView(), texts);
        // The texts are lowercased, so callers compare against lowercase text such as "  0·".
        return texts.toString().toLowerCase();
    }

    /** The toolbar of the section's page shown. */
    static Toolbar toolbar(Activity section) {
        List<View> bars = new ArrayList<>();
        // A Toolbar counts only once its menu holds menu_share, which is how the page's toolbar is
        // told apart from other toolbars.
        Predicate<View> bar = view -> view instanceof Toolbar && ((Toolbar) view).getMenu().findItem(R.id.menu_share) != null;
        StartApp.findViews(section.getWindow().getDecorView(), bar, bars);
        // a magazine's loading page has no menu yet; a busy machine may take longer to bring its items
        for (int i = 0; bars.isEmpty() && i < 10; i++) {
            StartApp.settle();
            StartApp.findViews(section.getWindow().getDecorView(), bar, bars);
        }
        return (Toolbar) bars.get(0);
    }
}
