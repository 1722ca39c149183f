package flipboard.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import flipboard.flip.FlipView;
import flipboard.gui.section.item.AdItemView;
import flipboard.gui.section.item.ConstructedNativeAdView;
import flipboard.gui.section.item.VideoAdItemView;

import java.util.ArrayList;
import java.util.List;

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
        Activity section = SectionFeedTest.openScience();
        FlipView pages = section.findViewById(R.id.section_view_vertical_flipview);
        int page = -1;
        while (found.isEmpty() && pages.getCurrentPageIndex() != page) {
            page = pages.getCurrentPageIndex();
            pages.flipTo(page + 1, true);   // as a swipe ends: the page turns and lands
            StartApp.settle();
            StartApp.findViews(pages, kind::isInstance, found);
        }
        assertTrue(ContentServer.log.toString(), !found.isEmpty());
        return section;
    }

    /** A full-page ad comes after the pages the sample's pacing asks for; its impression and a tap on its button reach the server. */
    @Test
    public void aFullPageAdShowsAndReportsItsImpressionAndClick() {
        List<View> ads = new ArrayList<>();
        Activity section = flipToAd("101", AdItemView.class, ads);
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
}

