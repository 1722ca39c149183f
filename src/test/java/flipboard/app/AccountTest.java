package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.CommentsActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.preference.FLPreferenceActivity;
import flipboard.service.FlipboardManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The home screen's notifications and profile tabs, and signing in, on the content server stand-in's sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AccountTest extends ContentServer {
    @Test
    public void theNotificationsTabOfASignedOutUserShowsItsEmptyPage() {
        Activity home = StartApp.pickTopicsAtFirstStart(3);
        StartApp.tap(home, "Settings notifications");
        StartApp.settle();
        String texts = ServerStartTest.textsOf(home);
        assertTrue(texts, texts.contains("  social\n  content\n") && texts.contains("notifications recent empty\n"));
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("sections=auth/flipboard/curator%2Fnotifications"));
    }

    @Test
    public void theProfilesLoginSignsInWithTheSampleAccount() {
        Activity home = StartApp.pickTopicsAtFirstStart(3);
        StartApp.tap(home, "Settings profile");
        Activity login = StartApp.tap(home, "Login");
        // the address, with the space that a keyboard's suggestion leaves after it, is known; a wrong password is refused,
        // and the button is ready again with its own text
        enterEmail(login, "dana@example.com ");
        ((EditText) login.findViewById(R.id.edit_password)).setText("flip-0000");
        login.findViewById(R.id.email_next_button).performClick();
        StartApp.settle();
        StringBuilder button = new StringBuilder();
        StartApp.collectTexts(login.findViewById(R.id.email_next_button), button);
        assertEquals("  Login\n", button.toString());
        ((EditText) login.findViewById(R.id.edit_password)).setText("flip-1234");
        login.findViewById(R.id.email_next_button).performClick();
        StartApp.settle();
        assertTrue(login.isFinishing());
        assertFalse(FlipboardManager.getInstance().getUser().isAnonymous());
        assertEquals("1001", FlipboardManager.getInstance().getUser().uid);
        String texts = ServerStartTest.textsOf(home);
        assertTrue(texts, texts.contains("dana reader\n") && !texts.contains("login\n"));
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("/v1/social/registerNotification/1001"));
    }

    /** The profile's settings button opens the settings, which offer a signed-out user to sign in. */
    @Test
    public void theProfilesSettingsButtonOpensTheSettings() {
        Activity home = StartApp.pickTopicsAtFirstStart(3);
        StartApp.tap(home, "Settings profile");
        Activity settings = StartApp.tap(home, "Settings");
        assertEquals(FLPreferenceActivity.class, settings.getClass());
        StartApp.settle();
        String texts = ServerStartTest.textsOf(settings);
        assertTrue(texts, texts.contains("settings sign in\n"));
    }

    /** On a tablet, from the section's "Add a comment": sending asks a signed-out reader to sign in, and then the comment goes to the server. */
    @Test
    @Config(qualifiers = StartApp.TABLET)
    public void aCommentIsSentOnceTheReaderHasSignedIn() {
        Activity comments = StartApp.tap(ItemDetailTest.scienceOnTablet(0), "Add a comment");
        assertEquals(CommentsActivity.class, comments.getClass());
        ((EditText) comments.findViewById(R.id.comment_input)).setText("What a map");
        comments.findViewById(R.id.send_button).performClick();
        signInWithTheSampleAccount(StartApp.follow(comments));
        comments.findViewById(R.id.send_button).performClick();
        StartApp.settle();
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("/v1/social/reply/1001"));
        String texts = ServerStartTest.textsOf(comments);
        assertTrue(texts, texts.contains("what a map\n"));
    }

    /** On a phone, an article's Reply item opens its comments (in a sheet), with the reply box; the header's Share shares the item with its service, and does not like it. */
    @Test
    public void anArticlesReplyItemOpensItsComments() {
        Activity comments = openReply(StartApp.tap(SectionFeedTest.openScience(), "A new map of the ocean floor"));
        assertEquals(CommentsActivity.class, comments.getClass());
        String texts = ServerStartTest.textsOf(comments);
        assertTrue(texts, texts.contains("a new map of the ocean floor\n") && texts.contains("comment reply\n"));
        int logged = ContentServer.log.length();
        StartApp.tap(comments, "Share");
        // a share, not a like: neither the like prompt of a signed-out reader nor a like sent
        assertTrue(ShadowDialog.getLatestDialog() == null || !PeopleTest.textsOf(ShadowDialog.getLatestDialog()).contains("like prompt"));
        assertFalse(ContentServer.log.substring(logged), ContentServer.log.substring(logged).contains("/v1/social/like"));
    }

    /** A signed-in reader makes a magazine from the profile's button; the server keeps it, and the profile counts it. */
    @Test
    public void aMagazineMadeFromTheProfileIsCountedThere() {
        Activity home = SocialTest.signedInWithAMagazine();
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("/v1/curator/createMagazine/1001"));
        String texts = ServerStartTest.textsOf(home);
        assertTrue(texts, texts.contains("  magazine\n  1\n"));
    }

    /** The profile's share button asks the server for the profile's link and shows the share sheet with it. */
    @Test
    public void theProfileIsShared() {
        Activity home = signedInAtFirstStart();
        home.findViewById(R.id.profile_header_share_profile_button).performClick();
        StartApp.settle();
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("/v1/social/shortenSection/1001"));
        String texts = ServerStartTest.textsOf(home);
        assertTrue(texts, texts.contains("share profile\n"));
    }

    /** The profile's Find friends button opens the people to follow; the settings' profile page opens the connected accounts. */
    @Test
    public void theProfilesFindFriendsAndConnectedAccountsOpen() {
        Activity home = signedInAtFirstStart();
        home.findViewById(R.id.profile_header_find_friends_button).performClick();
        Activity friends = StartApp.follow(home);
        assertEquals(GenericFragmentActivity.class, friends.getClass());
        String people = ServerStartTest.textsOf(friends);
        assertTrue(people, people.contains("sam flipper\n") && people.contains("lee river\n"));
        Activity settings = StartApp.tap(home, "Settings");
        StartApp.tap(settings, "Settings profile");
        Activity accounts = StartApp.tap(settings, "Settings appearance");
        String texts = ServerStartTest.textsOf(accounts);
        assertTrue(texts, texts.contains("  flipboard\n  danareads\n"));
    }

    /** A signed-out reader asks the login screen for a login link; the link the server mails (prints) opens the app, which signs the reader in. */
    @Test
    public void aLoginLinkSignsTheReaderIn() {
        Activity home = StartApp.pickTopicsAtFirstStart(3);
        StartApp.tap(home, "Settings profile");
        Activity login = StartApp.tap(home, "Login");
        enterEmail(login, "dana@example.com");
        StartApp.tap(login, "Email me a login link");
        Matcher link = Pattern.compile("login link for dana@example.com: (\\S+)").matcher(ContentServer.log);
        assertTrue(ContentServer.log.toString(), link.find());
        StartApp.open(new Intent(Intent.ACTION_VIEW, Uri.parse(link.group(1))).addCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("1001", FlipboardManager.getInstance().getUser().uid);
    }

    /** Briefing (another app) opens the profile's shim by its class name; page type 1 is the connected accounts. */
    @Test
    public void briefingsProfileShimOpensTheConnectedAccounts() {
        Activity home = signedInAtFirstStart();
        Activity accounts = StartApp.open(new Intent().setClassName(home, "flipboard.activities.BriefingProfileShim").putExtra("page_type", 1));
        String texts = ServerStartTest.textsOf(accounts);
        assertTrue(texts, texts.contains("  flipboard\n  danareads\n"));
    }

    /** Find friends' Twitter tab offers to connect the service: its login page comes from the server, and once the page's form is sent the connected accounts list it. */
    @Test
    public void aServiceConnectedOnItsLoginPageIsListedInTheConnectedAccounts() throws Exception {
        Activity home = signedInAtFirstStart();
        home.findViewById(R.id.profile_header_find_friends_button).performClick();
        Activity friends = StartApp.follow(home);
        ((ViewPager) friends.findViewById(R.id.pager)).setCurrentItem(1);
        Activity login = StartApp.tap(friends, "Connect");
        assertEquals(ServiceLoginActivity.class, login.getClass());
        List<View> webViews = new ArrayList<>();
        StartApp.findViews(login.getWindow().getDecorView(), view -> view instanceof WebView, webViews);
        WebView page = (WebView) webViews.get(0);
        // Robolectric's web view loads nothing: the test does the browser's part, sending the page's form and following its answer
        URL pageUrl = new URL(shadowOf(page).getLastLoadedUrl());
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(new String(pageUrl.openStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(action.find());
        HttpURLConnection form = (HttpURLConnection) new URL(pageUrl, action.group(1)).openConnection();
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        form.getOutputStream().write("screenname=danatweets".getBytes(StandardCharsets.UTF_8));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, form.getHeaderField("Location"));
        StartApp.settle();
        assertTrue(login.isFinishing());
        Activity settings = StartApp.tap(home, "Settings");
        StartApp.tap(settings, "Settings profile");
        String texts = ServerStartTest.textsOf(StartApp.tap(settings, "Settings appearance"));
        assertTrue(texts, texts.contains("  twitter\n  danatweets\n"));
    }

    /** The settings' check boxes and radio buttons show their state: fullscreen, once tapped, and the display theme in use. */
    @Test
    public void theSettingsShowTheirCheckedStates() {
        Activity home = StartApp.pickTopicsAtFirstStart(3);
        StartApp.tap(home, "Settings profile");
        Activity settings = StartApp.tap(home, "Settings");
        // the display section is below the first screen
        scrollTo(settings, "settings fullscreen\n");
        assertTrue(checkedRows(settings).isEmpty());
        StartApp.tap(settings, "Settings fullscreen");
        assertEquals(1, checkedRows(settings).size());
        StartApp.tap(settings, "Settings display theme");
        assertEquals(1, checkedRows(settings).size());
    }

    /** The settings' About screen shows the terms, privacy and about links; the terms open in the app's web view, at the config's address. */
    @Test
    public void aboutsTermsOpenInTheWebView() {
        Activity home = StartApp.pickTopicsAtFirstStart(3);
        StartApp.tap(home, "Settings profile");
        Activity settings = StartApp.tap(home, "Settings");
        scrollTo(settings, "settings about\n");
        Activity about = StartApp.tap(settings, "Settings about");
        String texts = ServerStartTest.textsOf(about);
        assertTrue(texts, texts.contains("terms of use\n") && texts.contains("privacy policy\n") && texts.contains("settings about\n"));
        Activity terms = StartApp.tap(about, "Terms of Use");
        List<View> webViews = new ArrayList<>();
        StartApp.findViews(terms.getWindow().getDecorView(), view -> view instanceof WebView, webViews);
        assertEquals("https://about.pagefold.example/terms/", shadowOf((WebView) webViews.get(0)).getLastLoadedUrl());
    }

    /** On wifi (the app fetches counts on wifi only), the profile shows the reader's counts from the server (Sam's two flips into Weekend reads, one a video), and each count opens its list. */
    @Test
    public void theProfileShowsTheServersCounts() {
        Activity home = signedInAtFirstStart("sam@example.com", "flip-5678");
        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // back to the profile, which counts again
        StartApp.tap(home, "Following");
        StartApp.tap(home, "Settings profile");
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("/v1/social/activity/1002"));
        String texts = ServerStartTest.textsOf(home);
        assertTrue(texts, texts.contains("  articles\n  2\n") && texts.contains("  0 followers\n"));
        // the articles count opens Sam's profile section: what he posted (the sample's Technology story) and flipped
        Activity section = StartApp.tap(home, "Articles");
        String posts = ServerStartTest.textsOf(section);
        assertTrue(posts, posts.contains("batteries that charge in ten minutes\n  sam whitfield\n"));
        // the likes count opens his likes list (flipboard/list%2Flikes%2F1002): the sample's Travel story he liked
        StartApp.back(section);
        String liked = ServerStartTest.textsOf(StartApp.tap(home, "Likes"));
        assertTrue(liked, liked.contains("hiking the coast of cornwall\n"));
        // the videos count opens the videos he flipped (flipboard/list%2Fvideos%2F1002): Wildlife's tide pools
        String videos = ServerStartTest.textsOf(StartApp.tap(home, "Videos"));
        assertTrue(videos, videos.contains("tide pools at low tide\n"));
        // the storyboards count shows his storyboards, whose tile opens it
        StartApp.tap(home, "Storyboards");
        String storyboard = ServerStartTest.textsOf(StartApp.tap(home, "Cornish coves"));
        assertTrue(storyboard, storyboard.contains("three coves between porthcurno and lamorna\n"));
        // the followers count opens the sheet of his followers, which the server says are none
        StartApp.tap(home, "0 followers");
        String followers = PeopleTest.textsOf(ShadowDialog.getLatestDialog());
        assertTrue(followers, followers.contains("followers empty own\n"));
    }

    /** Scrolls the settings' list until it shows this text. */
    static void scrollTo(Activity settings, String text) {
        RecyclerView list = settings.findViewById(androidx.preference.R.id.recycler_view);
        for (int i = 0; i < 30 && !ServerStartTest.textsOf(settings).contains(text); i++) list.scrollBy(0, 200);
    }

    private static List<View> checkedRows(Activity activity) {
        List<View> checked = new ArrayList<>();
        StartApp.findViews(activity.getWindow().getDecorView(), view -> view.getId() == android.R.id.checkbox && ((Checkable) view).isChecked(), checked);
        return checked;
    }

    /** An article's Reply item (on its detail's toolbar): opens its comments. */
    static Activity openReply(Activity detail) {
        Menu menu = ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if ("Reply item".contentEquals(menu.getItem(i).getTitle())) menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
        }
        return StartApp.follow(detail);
    }

    /** A first start, signed in as the sample's reader from the profile; returns the home. */
    static Activity signedInAtFirstStart() {
        return signedInAtFirstStart("dana@example.com", "flip-1234");
    }

    /** Sam opens Edit contributors from his magazine's menu on the profile's grid, and removes Lee: the server no longer lists him. */
    @Test
    public void theMagazinesOwnerRemovesAContributor() throws Exception {
        Activity home = signedInAtFirstStart("sam@example.com", "flip-5678");
        Activity contributors = openContributors(home);
        assertTrue(ServerStartTest.textsOf(contributors), ServerStartTest.textsOf(contributors).contains("lee river\n"));
        List<View> rows = new ArrayList<>();
        StartApp.findViews(contributors.getWindow().getDecorView(), view -> view instanceof TextView && "Lee River".contentEquals(((TextView) view).getText()), rows);
        View row = rows.get(0);
        while (!row.isLongClickable()) row = (View) row.getParent();
        assertTrue(row.performLongClick());
        StartApp.settle();
        contributors.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        StartApp.settle();
        StartApp.back(contributors);
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("/v1/curator/removeContributor/1002"));
        String texts = ServerStartTest.textsOf(openContributors(home));
        assertFalse(texts, texts.contains("lee river\n"));
    }

    /** Opens Edit contributors from the settings in the menu of the profile's magazine. */
    static Activity openContributors(Activity home) throws Exception {
        home.findViewById(R.id.magazine_grid_action_menu).performClick();
        StartApp.settle();
        List<View> lists = new ArrayList<>();
        for (View root : StartApp.windows()) StartApp.findViews(root, view -> view instanceof ListView, lists);
        for (View list : lists) {
            ListView menu = (ListView) list;
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                if (menu.getAdapter().getItem(i) instanceof MenuItem && "Weekend reads settings".contentEquals(((MenuItem) menu.getAdapter().getItem(i)).getTitle())) {
                    menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
                }
            }
        }
        StartApp.settle();
        LinksTest.tap(ShadowDialog.getLatestDialog(), "Magazine menu edit contributors");
        return StartApp.follow(home);
    }

    /** A first start, signed in from the profile's Login with this account; returns the home. */
    static Activity signedInAtFirstStart(String email, String password) {
        Activity home = StartApp.pickTopicsAtFirstStart(3);
        StartApp.tap(home, "Settings profile");
        signIn(StartApp.tap(home, "Login"), email, password);
        return home;
    }

    static void signInWithTheSampleAccount(Activity login) {
        signIn(login, "dana@example.com", "flip-1234");
    }

    static void signIn(Activity login, String email, String password) {
        assertEquals(AccountLoginActivity.class, login.getClass());
        enterEmail(login, email);
        // the address is known: the password is asked for
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.email_next_button).performClick();
        StartApp.settle();
        assertTrue(login.isFinishing());
    }

    /** The login screen's "Continue with email": enters the address and goes on. */
    static void enterEmail(Activity login, String email) {
        StartApp.tap(login, "Continue with email");
        ((EditText) login.findViewById(R.id.edit_username_email)).setText(email);
        login.findViewById(R.id.email_next_button).performClick();
        StartApp.settle();
    }
}
