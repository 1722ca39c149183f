package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import flipboard.activities.DetailActivity;
import flipboard.app.flipping.FlipTransitionView;
import flipboard.flip.FlipView;
import flipboard.gui.RoadBlock;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/** An item of a section opened for reading, on the content server stand-in's sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ItemDetailTest extends ContentServer {
    @Test
    public void anArticleOpensWithItsPageFromTheServer() throws Exception {
        Activity detail = StartApp.tap(SectionFeedTest.openScience(), "A new map of the ocean floor");
        assertEquals(DetailActivity.class, detail.getClass());
        List<View> webViews = new ArrayList<>();
        StartApp.findViews(detail.getWindow().getDecorView(), view -> view instanceof WebView, webViews);
        // the item's page is the server's: the web view was given its address
        String url = shadowOf((WebView) webViews.get(0)).getLastLoadedUrl();
        assertEquals(System.getProperty("start.server") + "articles/a-new-map-of-the-ocean-floor.html", url);
        // The test fetches that address from the running server, so the check covers the page it
        // serves, not just the URL.
        try (InputStream page = new URL(url).openStream()) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("<title>A new map of the ocean floor</title>"));
        }
    }

    /** A first start, on whose home the Following tab's Science opens an article; returns the home. */
    static Activity homeAfterReadingAnArticle() {
        // Three topics are picked at the first start, Science among them.
        Activity home = StartApp.pickTopicsAtFirstStart(3);
        StartApp.tap(home, "Following");
        StartApp.tap(StartApp.tap(home, "Science"), "A new map of the ocean floor");
        return home;
    }

    /** An article opened is listed in the profile's view history, whose search finds it by its title; its nav bar clears it. */
    @Test
    public void anOpenedArticleIsListedInTheViewHistory() {
        Activity home = homeAfterReadingAnArticle();
        StartApp.tap(home, "Settings profile");
        home.findViewById(R.id.profile_header_view_history_button).performClick();
        Activity history = StartApp.follow(home);
        assertTrue(ServerStartTest.textsOf(history), ServerStartTest.textsOf(history).contains("a new map of the ocean floor\n"));
        List<View> fields = new ArrayList<>();
        // The view history's search field is the first EditText in the window.
        StartApp.findViews(history.getWindow().getDecorView(), view -> view instanceof android.widget.EditText, fields);
        ((android.widget.EditText) fields.get(0)).setText("ocean");
        StartApp.settle();
        assertTrue(ServerStartTest.textsOf(history), ServerStartTest.textsOf(history).contains("a new map of the ocean floor\n"));
        StartApp.tap(history, "Clear view history");
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.settle();
        ((android.widget.EditText) fields.get(0)).setText("");   // the list read again from the database
        StartApp.settle();
        assertTrue(ServerStartTest.textsOf(history), !ServerStartTest.textsOf(history).contains("a new map of the ocean floor\n"));
    }

    /** On a tablet, from the social bar's toolbar. The web view runs no JavaScript here: the test answers the reader script as a browser's would. */
    @Test
    @Config(qualifiers = StartApp.TABLET)
    public void readerModeOpensItsSheetWithThePagesArticle() {
        Activity detail = StartApp.tap(scienceOnTablet(0), "A new map of the ocean floor");
        List<View> webViews = new ArrayList<>();
        StartApp.findViews(detail.getWindow().getDecorView(), view -> view instanceof WebView, webViews);
        WebView page = (WebView) webViews.get(0);
        ShadowWebView browser = shadowOf(page);
        // Nothing loads under Robolectric, so the client is told the page has finished. That makes
        // the app evaluate the reader script.
        browser.getWebViewClient().onPageFinished(page, browser.getLastLoadedUrl());
        assertTrue(browser.getLastEvaluatedJavascript().contains("new Readability(document.cloneNode(true)).parse()"));
        // The script's answer, as the browser would hand it back, with a title, HTML content and
        // plain text.
        browser.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"method\":\"readability\",\"payload\":{\"document\":"
                + "{\"title\":\"A new map of the ocean floor\",\"content\":\"<p>Sonar surveys</p>\",\"textContent\":\"Sonar surveys\"}}}");
        StartApp.settle();
        StartApp.tap(detail, "Reader mode icon");
        // The reader sheet is found by its fragment tag.
        DialogFragment sheet = (DialogFragment) ((FragmentActivity) detail).getSupportFragmentManager().findFragmentByTag("reader_view_fragment");
        WebView reader = sheet.getDialog().findViewById(R.id.reader_view_preview);
        ShadowWebView readerBrowser = shadowOf(reader);
        assertTrue(readerBrowser.getLastLoadDataWithBaseURL().data.contains("function loadDocument(doc)"));
        // The reader page is loaded as data. Finishing it makes the app send the parsed article
        // into it with loadDocument.
        readerBrowser.getWebViewClient().onPageFinished(reader, "");
        String shown = readerBrowser.getLastEvaluatedJavascript();
        assertTrue(shown, shown.startsWith("loadDocument({") && shown.contains("\"title\":\"A new map of the ocean floor\""));
    }

    /**
     * A magazine item opens in the flipping pager. Its page's script (the magazine's renderer) is answered as a browser's
     * would; past its pages, the item's related stories follow, and a swipe brings them on.
     */
    @Test
    @Config(qualifiers = StartApp.TABLET)
    public void swipingOnFromAMagazineItemReachesTheNextItems() {
        Activity section = scienceOnTablet(1);
        Activity detail = StartApp.tap(section, "Why octopuses edit their own RNA");
        List<View> views = views(detail, view -> view instanceof WebView || view instanceof FlipTransitionView);
        FlipTransitionView pages = (FlipTransitionView) views.get(0);
        WebView page = (WebView) views.get(1);
        ShadowWebView browser = shadowOf(page);
        assertEquals(System.getProperty("start.server") + "articles/why-octopuses-edit-their-own-rna.html", browser.getLastLoadedUrl());
        // This tells the app the magazine's pages are laid out. Unlike the ad test, it answers no
        // size.
        browser.getWebViewClient().shouldOverrideUrlLoading(page, "flipmag:pagination-did-finish");
        StartApp.settle();
        swipe(pages);
        // One swipe moves the pager from the magazine item to the related stories at index 1.
        assertEquals(1, pages.getCurrentViewIndex());
        Activity next = StartApp.tap(detail, "Sleep, memory and the brain's night shift");
        assertEquals(DetailActivity.class, next.getClass());
        // The tapped story opens its own detail, named by its item id.
        assertEquals("science-4", next.getIntent().getStringExtra("extra_current_item"));
    }

    /** A finger's swipe to the left across the detail's flipping pager (a tablet's), which turns it to its next page. */
    static void swipe(FlipTransitionView pages) {
        // One down time serves every event of the gesture, as MotionEvent.obtain takes it.
        long t = SystemClock.uptimeMillis();
        float y = pages.getHeight() / 2f;
        // Six events 20 ms apart: down, four moves, then up, 100 ms in all.
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // x runs leftward from 80% to 20% of the width: on 1000 px that is 800, 680, 560, 440,
            // 320, 200.
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, pages.getWidth() * (0.8f - 0.12f * i), y, 0));
        }
        // Lets the flip the gesture started run to its end.
        StartApp.settle();
    }

    /** Two of Science's articles are metered by their publisher's service, one a day: the second shows the road block, which offers to sign in. */
    @Test
    @Config(qualifiers = StartApp.TABLET)
    public void anArticlePastItsServicesMeterShowsTheRoadBlock() {
        Activity section = scienceOnTablet(1);
        Activity first = StartApp.tap(section, "Soil is alive, and it is busy");
        // The first metered article opens without the road block.
        assertEquals(0, views(first, view -> view instanceof RoadBlock).size());
        Activity next = StartApp.tap(section, "Tracking bird migration with tiny radios");
        // The second metered article, on the same day, shows the road block.
        assertEquals(1, views(next, view -> view instanceof RoadBlock).size());
        String texts = ServerStartTest.textsOf(next);
        assertTrue(texts, texts.contains("sign in to field notes to view\n") && texts.contains("subscribe\n"));
    }

    /**
     * Searches the whole window from its decor view down, and returns an empty list when nothing
     * matches.
     */
    static List<View> views(Activity activity, Predicate<View> wanted) {
        List<View> found = new ArrayList<>();
        StartApp.findViews(activity.getWindow().getDecorView(), wanted, found);
        return found;
    }

    /** An image of a magazine page opens in the image popup (or, without the spot it held, in the detail's zoom view): the page's script asks for it through the bridge, answered here as a browser's would. */
    @Test
    @Config(qualifiers = StartApp.TABLET)
    public void aMagazinePagesImageOpensInThePopup() {
        Activity detail = StartApp.tap(scienceOnTablet(1), "Why octopuses edit their own RNA");
        WebView page = (WebView) views(detail, view -> view instanceof WebView).get(0);
        String image = System.getProperty("start.server") + "articles/market-1.png";
        // The clientRect is the spot on the page the image held. With it, the image opens in the
        // popup.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "flipmag://showImage?url=" + image
                + "&clientRect={\"left\":10,\"top\":20,\"width\":160,\"height\":90}");
        Activity popup = StartApp.follow(detail);
        assertEquals(flipboard.activities.ImagePopupActivity.class, popup.getClass());
        // The popup fetched the image from the content server.
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("GET /articles/market-1.png -> 200"));
        // without the spot it held, the image opens in the detail's zoom view, which fits it to the screen: as large as its page
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "flipmag://showImage?url=" + image);
        Activity zoom = StartApp.follow(detail);
        View imageView = views(zoom, view -> view instanceof ImageViewTouch).get(0);
        // The zoom view's grandparent is the gallery it fills.
        View gallery = (View) imageView.getParent().getParent();
        // A real height is checked first, so the equality below cannot pass on two empty sizes.
        assertTrue(gallery.getWidth() + "x" + gallery.getHeight(), gallery.getHeight() > 0);
        assertEquals(gallery.getWidth() + "x" + gallery.getHeight(), imageView.getWidth() + "x" + imageView.getHeight());
    }

    /** Science, opened from the tablet's contents page, at this page. */
    static Activity scienceOnTablet(int pageIndex) {
        Activity contents = StartApp.pickTopicsAtFirstStart(3);
        flipTo(contents, 1);   // the contents page, after the cover
        Activity section = StartApp.tap(contents, "Science");
        flipTo(section, pageIndex);
        return section;
    }

    private static void flipTo(Activity activity, int pageIndex) {
        List<View> flipViews = new ArrayList<>();
        StartApp.findViews(activity.getWindow().getDecorView(), view -> view instanceof FlipView, flipViews);
        ((FlipView) flipViews.get(0)).setCurrentPage(pageIndex, false);
        StartApp.settle();
    }

    @Test
    public void aGalleryShowsItsImagesCaptions() {
        Activity home = StartApp.pickTopicsAtFirstStart(3);   // technology, science, food
        StartApp.tap(home, "Following");
        Activity gallery = StartApp.tap(StartApp.tap(home, "Food"), "A market morning in pictures");
        String texts = ServerStartTest.textsOf(gallery);
        assertTrue(texts, texts.contains("a market morning in pictures\n"));
        assertTrue(texts, texts.contains("crates of tomatoes at first light\n"));
    }
}
