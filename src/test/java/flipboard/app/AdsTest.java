package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import flipboard.app.flipping.FlipTransitionView;
import flipboard.flip.FlipView;
import flipboard.gui.item.FlipmagBridge;
import flipboard.gui.item.FlipmagDetailView;
import flipboard.gui.section.item.AdItemView;
import flipboard.gui.section.item.ConstructedNativeAdView;
import flipboard.gui.section.item.VideoAdItemView;
import flipboard.mraid.MraidView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Ads from the app's ad server (the stand-in, on the sample's ads/) placed between a section's pages as the app paces them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AdsTest extends ContentServer {
    /**
     * Opens Science with the app's ad override naming one of the sample's ads (so the server answers that one), and flips
     * on until a page shows a view of this kind; returns the section.
     */
    static Activity flipToAd(String adId, Class<? extends View> kind, List<View> found) {
        // the app's debug setting (its statics outlive a test's Application, so it is set through the app's own)
        flipboard.service.GlobalPrefs.getGlobalSharedPrefs().edit().putString("ad_override", adId).commit();
        // The override is committed before the section opens, so the section starts with it
        // already in place.
        Activity section = SectionFeedTest.openScience();
        FlipView pages = section.findViewById(R.id.section_view_vertical_flipview);
        // -1 is no page index, so the loop runs at least once. It stops once a view of the kind is
        // found, or when a flip leaves the index where it was, which is the section's last page.
        int page = -1;
        while (found.isEmpty() && pages.getCurrentPageIndex() != page) {
            page = pages.getCurrentPageIndex();
            pages.flipTo(page + 1, true);   // as a swipe ends: the page turns and lands
            StartApp.settle();
            // findViews adds to found, so callers pass an empty list. A list that already holds a
            // view skips the flipping altogether.
            StartApp.findViews(pages, kind::isInstance, found);
        }
        // The server's log is the message, so a failure shows which requests the section made.
        assertTrue(ContentServer.log.toString(), !found.isEmpty());
        return section;
    }

    /** A full-page ad comes after the pages the sample's pacing asks for; its impression and a tap on its button reach the server. */
    @Test
    public void aFullPageAdShowsAndReportsItsImpressionAndClick() {
        List<View> ads = new ArrayList<>();
        Activity section = flipToAd("101", AdItemView.class, ads);
        // The impression is looked for only after the ad's page has settled on screen.
        StartApp.settle();
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("Flint: impression imp-101"));
        StartApp.tap(section, "Visit the market");
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("Flint: click click-101"));
    }

    /** A native ad shows its title among the section's pages; a tap on it is reported. */
    @Test
    public void aNativeAdShowsAndReportsItsClick() {
        List<View> ads = new ArrayList<>();
        Activity section = flipToAd("102", ConstructedNativeAdView.class, ads);
        String texts = ServerStartTest.textsOf(section);
        assertTrue(texts, texts.contains("field glasses for the tide pools\n"));
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("Flint: impression imp-102"));
        ads.get(0).performClick();
        StartApp.follow(section);
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("Flint: click click-102"));
    }

    /** A video ad's page shows its video and title. */
    @Test
    public void aVideoAdPageShowsItsViews() {
        List<View> ads = new ArrayList<>();
        Activity section = flipToAd("103", VideoAdItemView.class, ads);
        String texts = ServerStartTest.textsOf(section);
        assertTrue(texts, texts.contains("ten seconds in a tide pool\n"));
    }

    /**
     * An item's magazine pages get an ad between them: once the page's renderer has laid out its pages, the bridge asks the
     * page's size (answered here as a browser would, three pages side by side); the app places the full-page ad after the
     * first page, and a swipe from there turns to it.
     */
    @Test
    @Config(qualifiers = StartApp.TABLET, shadows = Browser.class)
    public void aMagazineItemsPagesHaveAnAdBetweenThem() {
        flipboard.service.GlobalPrefs.getGlobalSharedPrefs().edit().putString("ad_override", "101").commit();
        Activity detail = StartApp.tap(ItemDetailTest.scienceOnTablet(1), "Why octopuses edit their own RNA");
        List<View> views = ItemDetailTest.views(detail, view -> view instanceof WebView || view instanceof FlipTransitionView);
        FlipTransitionView pages = (FlipTransitionView) views.get(0);
        WebView page = (WebView) views.get(1);
        ShadowWebView browser = shadowOf(page);
        // This stands in for the renderer's signal that it has laid out its pages. The bridge
        // answers it by asking the page's size.
        browser.getWebViewClient().shouldOverrideUrlLoading(page, "flipmag:pagination-did-finish");
        // the bridge asks the page's width, then the legacy width and the heights: the last question names its receiver
        Matcher asked = Pattern.compile("receiver:(\\d+)").matcher(browser.getLastEvaluatedJavascript());
        assertTrue(browser.getLastEvaluatedJavascript(), asked.find());
        // The answer is in CSS pixels, three page widths: a page 800 px wide at density 2.0
        // answers round(3 * 800 / 2.0) = 1200. The reply goes to the width question, asked three
        // questions before the last: a last receiver of 17 means receiver 14. This counts on the
        // four questions taking consecutive numbers.
        int width = Math.round(3 * page.getWidth() / page.getResources().getDisplayMetrics().density);
        ((FlipmagBridge.JavascriptResultBridge) browser.getJavascriptInterface("Flipmag"))
                .onResult("{\"receiver\":" + (Long.parseLong(asked.group(1)) - 3) + ",\"result\":\"" + width + "\"}");
        StartApp.settle();
        FlipmagDetailView magazine = (FlipmagDetailView) ItemDetailTest.views(detail, view -> view instanceof FlipmagDetailView).get(0);
        assertEquals(ContentServer.log.toString(), 4, magazine.getPageCount());   // its three pages and the ad
        ItemDetailTest.swipe(pages);
        // the swipe turns to the item's next page; the renderer's next frame (which Robolectric does not draw) shows it
        magazine.setCurrentPage(magazine.getNextViewIndex());
        // Index 1: the ad comes right after the magazine's first page, at index 0.
        assertEquals(1, magazine.getCurrentPage());
        assertTrue(String.valueOf(magazine.getCurrentView()), magazine.getCurrentView() instanceof AdItemView);
    }

    /**
     * An MRAID ad shows its page in the app's MRAID view once the page has loaded (its mraid.js says so: Browser here); the
     * ad's page on screen reports its impression.
     */
    @Test
    @Config(shadows = Browser.class)
    public void anMraidAdShowsItsPageAndReportsItsImpression() {
        List<View> ads = new ArrayList<>();
        flipToAd("104", MraidView.class, ads);
        // The MRAID view's page goes in as data, not as a URL, so the ad's text is read from the
        // last loadDataWithBaseURL.
        String page = shadowOf(((MraidView) ads.get(0)).getWebView()).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Tide tables, every morning"));
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("Flint: impression imp-104"));
    }

    /**
     * A scrolling feed (the sample's Ocean Videos) gets the ad server's native ad below the rows first shown, as it scrolls; its
     * row, once on screen, reports the impression, and a tap reports the click and opens the ad's page.
     */
    @Test
    public void aScrollingFeedGetsAnAdAsItScrolls() {
        flipboard.service.GlobalPrefs.getGlobalSharedPrefs().edit().putString("ad_override", "102").commit();
        // The log is static and nothing here clears it, so it still holds earlier tests' requests.
        // Only what follows this offset belongs to this test.
        int before = ContentServer.log.length();
        Activity list = VideoTest.openFromExplore("ocean", "# OCEAN VIDEOS");
        List<View> feeds = new ArrayList<>();
        StartApp.findViews(list.getWindow().getDecorView(), view -> view instanceof RecyclerView, feeds);
        List<View> ads = new ArrayList<>();
        // This makes up to ten scrolls of 200 px and stops at the first one that brings an ad row.
        // With none, ads stays empty and the checks below fail.
        for (int i = 0; ads.isEmpty() && i < 10; i++) {
            feeds.get(0).scrollBy(0, 200);
            StartApp.settle();
            StartApp.findViews(feeds.get(0), ConstructedNativeAdView.class::isInstance, ads);
        }
        String texts = ServerStartTest.textsOf(list);
        assertTrue(texts + ContentServer.log, texts.contains("field glasses for the tide pools\n"));
        assertTrue(ContentServer.log.substring(before), ContentServer.log.substring(before).contains("Flint: impression imp-102"));
        ads.get(0).performClick();
        Activity opened = StartApp.follow(list);
        assertTrue(ContentServer.log.substring(before), ContentServer.log.substring(before).contains("Flint: click click-102"));
        // the tap opens the ad's page, as a flipped native ad's does
        WebView page = (WebView) ItemDetailTest.views(opened, WebView.class::isInstance).get(0);
        // The ad opens the sample's article page on the content server, the same page the Science
        // item opens.
        assertEquals(System.getProperty("start.server") + "articles/a-new-map-of-the-ocean-floor.html", shadowOf(page).getLastLoadedUrl());
    }

    /**
     * Robolectric's web view, as a browser's: it takes the frame it is laid out in (Robolectric's hands it to a browser that
     * is not there), and an MRAID ad's page, once loaded, tells the app's bridge so, as the mraid.js the app puts in it does.
     */
    @Implements(WebView.class)
    public static class Browser extends ShadowWebView {
        /**
         * The WebView this shadow acts for; setFrame below runs View's own code on it.
         */
        @RealObject WebView real;

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // Super runs first, so getLastLoadDataWithBaseURL records the page before the bridge
            // hears of it.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            // The bridge is present only once the app has added its MRAID bridge to this web view.
            // Other pages loaded as data get no call.
            Object mraid = getJavascriptInterface("FlipboardMRAIDBridge");
            // Posted rather than called, so onPageLoaded runs when the main looper next runs,
            // after loadDataWithBaseURL has returned, as a real page reports its load later.
            if (mraid != null && data.contains("bridge.onPageLoaded()")) new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    // getDeclaredMethod finds only a method declared on the bridge's own class,
                    // private ones included. setAccessible lets it be called even when it is not
                    // public.
                    Method loaded = mraid.getClass().getDeclaredMethod("onPageLoaded");
                    loaded.setAccessible(true);
                    loaded.invoke(mraid);
                } catch (ReflectiveOperationException e) {
                    // A missing or failing onPageLoaded fails the test instead of leaving the ad
                    // unshown.
                    throw new AssertionError(e);
                }
            });
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // @Direct runs View.setFrame itself, past ShadowWebView, so the web view takes its
            // laid-out size. The magazine test's page.getWidth() reads that size.
            return reflector(Frame.class, real).setFrame(left, top, right, bottom);
        }

        /**
         * ForType(View.class) binds the direct call to View's setFrame, the method this shadow
         * replaces.
         */
        @ForType(View.class)
        interface Frame {
            @Direct boolean setFrame(int left, int top, int right, int bottom);
        }
    }
}
