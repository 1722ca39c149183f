package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import flipboard.activities.TopicPickerActivity;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.home.RaldaTecActivity;

/** The start against the content server stand-in (stubs/server) on the sample data: what the app shows comes from it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerStartTest extends ContentServer {
    /** The texts on the activity's screen, one a line, in lower case. */
    static String textsOf(Activity activity) {
        // Each collected text ends in "\n", so a check on "x\n" matches the end of a line.
        StringBuilder texts = new StringBuilder();
        StartApp.collectTexts(activity.getWindow().getDecorView(), texts);
        // Lower-cased, so checks ignore case; callers write their expected texts in lower case.
        return texts.toString().toLowerCase();
    }

    /**
     * The letter prefixes give the run order under NAME_ASCENDING.
     */
    @Test
    public void aFirstStartsTopicPickerShowsTheServersTopics() {
        Activity cover = StartApp.launch("first");
        // Continue on the first start's cover leads to the topic picker.
        cover.findViewById(R.id.continueButton).performClick();
        Activity picker = StartApp.follow(cover);
        assertEquals(TopicPickerActivity.class, picker.getClass());
        assertTrue(textsOf(picker), textsOf(picker).contains("# technology\n"));
        // stopped by the login screen over it and started again as the user comes back, it lists its topics once
        RecyclerView.Adapter<?> topics = ((RecyclerView) picker.findViewById(R.id.topic_picker_list)).getAdapter();
        // Counted before leaving, to compare after the restart.
        int rows = topics.getItemCount();
        // The login screen over the picker stops it; back returns to it.
        StartApp.back(StartApp.tap(picker, "Login"));
        // Restart and start replay the picker's return to the front, which reloads its topics.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(picker);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(picker);
        StartApp.settle();
        // The same count as before, so the topics were not added a second time.
        assertEquals(rows, topics.getItemCount());
    }

    @Test
    public void bFirstStartsPickedTopicsMakeTheHomesCoverStories() {
        Activity home = StartApp.pickTopicsAtFirstStart(3);   // technology, science, food
        assertEquals(HomeCarouselActivity.class, home.getClass());
        String texts = textsOf(home);
        assertTrue(texts, texts.contains("why small phones keep coming back\n"));
        // A story of a topic not picked must be absent from the cover stories.
        assertFalse(texts, texts.contains("choosing your first gravel bike\n"));
    }

    @Test
    public void cLaterStartsHomeShowsTheServersTopicsAndCoverStories() {
        Activity home = StartApp.launch("later");
        assertEquals(HomeCarouselActivity.class, home.getClass());
        String texts = textsOf(home);
        assertTrue(texts, texts.contains("cycling\n"));
        // the cover stories of the topics picked at the first start
        assertTrue(texts, texts.contains("why small phones keep coming back\n"));
    }

    @Test
    @Config(qualifiers = StartApp.TABLET)
    public void dLaterStartOnATabletCoversTheContentsWithTheTopCoverStory() {
        // The tablet qualifier makes a later start open RaldaTecActivity instead of the carousel.
        Activity contents = StartApp.launch("later");
        assertEquals(RaldaTecActivity.class, contents.getClass());
        // the first cover story with an image: the sample's album, once the cover stories have loaded
        String texts = textsOf(contents);
        // Up to 10 settles, stopping once the album's title shows.
        for (int i = 0; i < 10 && !texts.contains("a market morning in pictures\n"); i++) {
            StartApp.settle();
            texts = textsOf(contents);
        }
        assertTrue(texts, texts.contains("a market morning in pictures\n"));
    }
}
