package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import flipboard.activities.SectionActivity;
import flipboard.activities.SettingsDensityActivity;
import flipboard.flip.FlipView;
import flipboard.service.FlipboardManager;

import java.util.ArrayList;
import java.util.List;

/** A section opened from the home screen, on the content server stand-in's sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class SectionFeedTest extends ContentServer {
    /** The topics picked at the first start are followed: the Following tab lists them, and a tap opens one. */
    static Activity openScience() {
        // The section must be one of the picked topics to appear under Following.
        Activity home = StartApp.pickTopicsAtFirstStart(3);   // technology, science, food
        StartApp.tap(home, "Following");
        return StartApp.tap(home, "Science");
    }

    @Test
    public void aSectionOpensWithItsTitleAndFirstItems() {
        Activity section = openScience();
        assertEquals(SectionActivity.class, section.getClass());
        String texts = ServerStartTest.textsOf(section);
        assertTrue(texts, texts.contains("science\n"));
        assertTrue(texts, texts.contains("a new map of the ocean floor\n"));
    }

    /** Science's 14 items come six at a time: flipping on reaches the last of them, and then the section's end page. */
    @Test
    public void flippingReachesTheLastItemThatTheServerSendsOnAsked() {
        Activity section = openScience();
        FlipView pages = section.findViewById(R.id.section_view_vertical_flipview);
        StringBuilder seen = new StringBuilder();
        int page = -1;
        // setCurrentPage past the last page leaves the index unchanged, which ends the loop.
        while (pages.getCurrentPageIndex() != page) {
            // Each page's texts are kept before flipping on, since a later page replaces them on
            // screen.
            seen.append(ServerStartTest.textsOf(section));
            page = pages.getCurrentPageIndex();
            pages.setCurrentPage(page + 1, false);
            // Lets more items load from the server as flipping nears the end of what was sent.
            StartApp.settle();
        }
        // Proves the app asked Science for a further page with the key the server handed out, not
        // only the first batch.
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("sections=flipboard/topic%2Fscience pageKey=9"));
        assertTrue(seen.toString(), seen.toString().contains("why the last mile of science is a spreadsheet\n"));
        List<View> endPage = new ArrayList<>();
        StartApp.findViews(pages, view -> view instanceof flipboard.gui.NoContentView, endPage);
        // Exactly one end page (NoContentView) comes after the last item.
        assertEquals(1, endPage.size());
    }

    /** The Explore tab searches the server as the query is typed; a topic found opens its section. */
    @Test
    public void exploreFindsATopicByItsNameAndOpensIt() {
        Activity search = StartApp.tap(StartApp.pickTopicsAtFirstStart(3), "Explore");
        List<View> fields = new ArrayList<>();
        // The first EditText in the window is taken as the search field.
        StartApp.findViews(search.getWindow().getDecorView(), view -> view instanceof EditText, fields);
        ((EditText) fields.get(0)).setText("science");
        // The search runs as typed; the settle lets the server's results arrive.
        StartApp.settle();
        // A topic result is labelled with a leading "# " and upper case.
        Activity section = StartApp.tap(search, "# SCIENCE");
        assertEquals(SectionActivity.class, section.getClass());
        String texts = ServerStartTest.textsOf(section);
        assertTrue(texts, texts.contains("a new map of the ocean floor\n"));
    }

    /** A section's toolbar opens the density settings (for a signed-out reader too); high density picked for the section is kept as its layout's override. */
    @Test
    public void aSectionsDensityIsSetFromItsToolbar() {
        Activity section = openScience();
        SocialTest.perform(PeopleTest.toolbar(section).getMenu(), R.id.menu_density);
        Activity density = StartApp.follow(section);
        assertEquals(SettingsDensityActivity.class, density.getClass());
        ListView rows = density.findViewById(R.id.settings_list);
        // Only rows already laid out are scanned; the row's position is passed as its id.
        for (int i = 0; i < rows.getChildCount(); i++) {
            StringBuilder texts = new StringBuilder();
            StartApp.collectTexts(rows.getChildAt(i), texts);
            // Matching is on lower-cased text, so the label's case doesn't matter.
            if (texts.toString().toLowerCase().contains("density for science")) rows.performItemClick(rows.getChildAt(i), i, i);
        }
        StartApp.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        StartApp.settle();
        // The section's remote id has its slash encoded as %2F, as the server names it.
        assertEquals("highDensity", FlipboardManager.getInstance().getUser().findSectionByRemoteId("flipboard/topic%2Fscience").getTocSection().getProminenceOverrideType());
        String texts = ServerStartTest.textsOf(density);
        assertTrue(texts, texts.contains("density high\n"));
    }
}
