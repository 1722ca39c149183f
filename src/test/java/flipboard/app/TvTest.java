package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import flipboard.activities.FlipboardLocalTvActivity;
import flipboard.activities.FlipboardTvActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.VideoActivity;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.User2;
import flipboard.tv.FlipboardTvTocActivity;

/** The TV screens: the TV home (flipboard://showFlipboardTvHome) with its rows of the server's videos and sections. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class TvTest extends ContentServer {
    /** The TV home shows the server's editors' picks and trending videos under their sections' titles (not the YouTube one) and the content guide's TV categories and publishers; a tap on a video plays it. */
    @Test
    public void theTvHomeShowsItsRowsAndPlaysAVideo() {
        // a link's view intent with CATEGORY_BROWSABLE; open picks the activity by the manifest's
        // filters.
        Activity tv = StartApp.open(new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showFlipboardTvHome")).addCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(FlipboardTvActivity.class, tv.getClass());
        String texts = ServerStartTest.textsOf(tv);
        // the "\n" after each title makes it match to the end of its line.
        assertTrue(texts, texts.contains("editors' picks\n") && texts.contains("tide pools at low tide\n") && texts.contains("hermit crabs trade their shells\n") && !texts.contains("puffins"));
        // a RecyclerView lays out only the rows in view, so the last rows show up only after this
        // scroll.
        texts = ServerStartTest.textsOf(scrolledToEnd(tv));
        assertTrue(texts, texts.contains("ocean videos\n") && texts.contains("local news\n") && texts.contains("the daily circuit\n"));
        StartApp.settle();
        ((RecyclerView) tv.findViewById(R.id.tv_home_recycler)).scrollToPosition(0);
        StartApp.settle();
        Activity video = StartApp.tap(tv, "Hermit crabs trade their shells");
        assertEquals(VideoActivity.class, video.getClass());
        // start.server keeps its trailing slash here, since the path is appended straight to it.
        assertEquals(System.getProperty("start.server") + "articles/tide-pools-2.mp4", VideoTest.player(video).getVideoURIString());
    }

    /** The TV home opened while its rows' sections are still being fetched (as when it opens again at once) shows the rows when that fetch ends, and its spinner stops. */
    @Test
    public void theTvHomeOpenedWhileItsRowsAreFetchedShowsThemWhenTheFetchEnds() {
        // from here the IO work queues on this scheduler and runs only on triggerActions; the
        // handler is reset at once, so only these two refreshes are held.
        TestScheduler held = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> held);
        User2 user = FlipboardManager.getInstance().getUser();
        FeedUpdater.refreshSection(user.getSectionById("thanks/editorsPicks"), false, false);
        FeedUpdater.refreshSection(user.getSectionById("thanks/trending"), false, false);
        RxJavaPlugins.setIoSchedulerHandler(null);
        Activity tv = StartApp.open(new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showFlipboardTvHome")).addCategory(Intent.CATEGORY_BROWSABLE));
        // the screen is already open while both fetches are held; this lets them end.
        held.triggerActions();
        StartApp.settle();
        assertFalse(((SwipeRefreshLayout) tv.findViewById(R.id.tv_home_swipe_refresh)).isRefreshing());
        String texts = ServerStartTest.textsOf(tv);
        assertTrue(texts, texts.contains("hermit crabs trade their shells\n"));
    }

    private static Activity scrolledToEnd(Activity tv) {
        RecyclerView rows = tv.findViewById(R.id.tv_home_recycler);
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        StartApp.settle();
        return tv;
    }

    /** The home's Local News opens the local TV screen with the server's nearest station; followed there, it is listed by the TV contents screen (the home's following button). */
    @Test
    public void theLocalTvAndTvContentsScreensShowTheirSections() {
        Activity tv = scrolledToEnd(StartApp.open(new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showFlipboardTvHome")).addCategory(Intent.CATEGORY_BROWSABLE)));
        Activity local = StartApp.tap(tv, "Local News");
        assertEquals(FlipboardLocalTvActivity.class, local.getClass());
        String texts = ServerStartTest.textsOf(local);
        assertTrue(texts, texts.contains("harbor city news\n"));
        // the follow button inside the preview, not any other on the screen.
        local.findViewById(R.id.local_tv_preview_follow_button).findViewById(R.id.follow_button).performClick();
        // lets the follow reach the user's sections before the contents screen lists them.
        StartApp.settle();
        tv.findViewById(R.id.tv_home_following).performClick();
        // the button's click starts the contents screen from tv.
        Activity contents = StartApp.follow(tv);
        assertEquals(FlipboardTvTocActivity.class, contents.getClass());
        texts = ServerStartTest.textsOf(contents);
        assertTrue(texts, texts.contains("harbor city news\n"));
    }

    /** A start on a content guide group's link (flipboard://showsearch?tab=tv), the app set up before, opens Discover at that group's page: the content guide's "tv" group is the TV home with the server's rows. */
    @Test
    public void aContentGuideLinkOpensDiscoverAtTheTvPage() {
        // without this the link would go through the first start's screens.
        FlipboardManager.getInstance().getSharedPreferences().edit().putBoolean("do_first_launch", false).apply();
        Activity discover = StartApp.open(new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://showsearch?tab=tv")).addCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(GenericFragmentActivity.class, discover.getClass());
        String texts = ServerStartTest.textsOf(discover);
        assertTrue(texts, texts.startsWith("  tv\n") && texts.contains("editors' picks\n") && texts.contains("tide pools at low tide\n"));
    }
}
