package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.TopicPickerActivity;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.home.RaldaTecActivity;

/**
 * The start, as StartApp runs it: each screen on the chain from LaunchActivity shows its own content.
 * The first start runs first: the app's preferences object outlives a test's Application.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /**
     * the class must match exactly, and the content view must have a child, i.e. the screen set
     * its layout.
     */
    private static void assertShows(Class<? extends Activity> expected, Activity shown) {
        assertEquals(expected, shown.getClass());
        ViewGroup content = shown.findViewById(android.R.id.content);
        assertTrue(content.getChildCount() > 0);
    }

    /**
     * with NAME_ASCENDING the "aFirst" names sort ahead of the "aLater" ones; a rename can run a
     * later start first.
     */
    @Test
    public void aFirstStartShowsTheFirstLaunchCover() {
        assertShows(FirstLaunchCoverActivity.class, StartApp.launch("first"));
    }

    @Test
    public void aFirstStartGoesOnFromTheCoverToTheTopicPicker() {
        Activity cover = StartApp.launch("first");
        // the click only records the start; follow shows the next screen.
        cover.findViewById(R.id.continueButton).performClick();
        assertShows(TopicPickerActivity.class, StartApp.follow(cover));
    }

    @Test
    public void aLaterStartOnAPhoneShowsTheHomeCarousel() {
        assertShows(HomeCarouselActivity.class, StartApp.launch("later"));
    }

    @Test
    @Config(qualifiers = StartApp.TABLET)
    public void aLaterStartOnATabletShowsTheContents() {
        assertShows(RaldaTecActivity.class, StartApp.launch("later"));
    }
}
