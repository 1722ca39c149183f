package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import flipboard.activities.DetailActivity;
import flipboard.flip.FlipView;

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
        try (InputStream page = new URL(url).openStream()) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("<title>A new map of the ocean floor</title>"));
        }
    }

    /** On a tablet, from the social bar's toolbar. The web view runs no JavaScript here: the test answers the reader script as a browser's would. */
    @Test
    @Config(qualifiers = StartApp.TABLET)
    public void readerModeOpensItsSheetWithThePagesArticle() {
        Activity contents = StartApp.pickTopicsAtFirstStart(3);
        List<View> flipViews = new ArrayList<>();
        StartApp.findViews(contents.getWindow().getDecorView(), view -> view instanceof FlipView, flipViews);
        ((FlipView) flipViews.get(0)).setCurrentPage(1, false);   // the contents page, after the cover
        StartApp.settle();
        Activity detail = StartApp.tap(StartApp.tap(contents, "Science"), "A new map of the ocean floor");
        List<View> webViews = new ArrayList<>();
        StartApp.findViews(detail.getWindow().getDecorView(), view -> view instanceof WebView, webViews);
        WebView page = (WebView) webViews.get(0);
        ShadowWebView browser = shadowOf(page);
        browser.getWebViewClient().onPageFinished(page, browser.getLastLoadedUrl());
        assertTrue(browser.getLastEvaluatedJavascript().contains("new Readability(document.cloneNode(true)).parse()"));
        browser.getLastEvaluatedJavascriptCallback().onReceiveValue("{\"method\":\"readability\",\"payload\":{\"document\":"
                + "{\"title\":\"A new map of the ocean floor\",\"content\":\"<p>Sonar surveys</p>\",\"textContent\":\"Sonar surveys\"}}}");
        StartApp.settle();
        StartApp.tap(detail, "Reader mode icon");
        DialogFragment sheet = (DialogFragment) ((FragmentActivity) detail).getSupportFragmentManager().findFragmentByTag("reader_view_fragment");
        WebView reader = sheet.getDialog().findViewById(R.id.reader_view_preview);
        ShadowWebView readerBrowser = shadowOf(reader);
        assertTrue(readerBrowser.getLastLoadDataWithBaseURL().data.contains("function loadDocument(doc)"));
        readerBrowser.getWebViewClient().onPageFinished(reader, "");
        String shown = readerBrowser.getLastEvaluatedJavascript();
        assertTrue(shown, shown.startsWith("loadDocument({") && shown.contains("\"title\":\"A new map of the ocean floor\""));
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
