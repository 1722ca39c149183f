package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

import flipboard.activities.VideoActivity;
import flipboard.flip.FlipView;

/** Videos of the sample's Wildlife section, found from the Explore tab. Robolectric's VideoView plays nothing: the tests check what the app asked it to play. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class VideoTest extends ContentServer {
    static Activity openWildlife() {
        return openFromExplore("wildlife", "# WILDLIFE");
    }

    /** Searches the Explore tab for the query and opens the result shown with this text. */
    static Activity openFromExplore(String query, String result) {
        // each open goes through a first start with 3 topics picked, then the Explore tab.
        Activity search = StartApp.tap(StartApp.pickTopicsAtFirstStart(3), "Explore");
        List<View> fields = new ArrayList<>();
        // the first text field on the screen is taken as the search field.
        StartApp.findViews(search.getWindow().getDecorView(), view -> view instanceof EditText, fields);
        ((EditText) fields.get(0)).setText(query);
        StartApp.settle();
        return StartApp.tap(search, result);
    }

    static ShadowVideoView player(Activity activity) {
        List<View> views = new ArrayList<>();
        StartApp.findViews(activity.getWindow().getDecorView(), view -> view instanceof VideoView, views);
        // the first VideoView in depth-first order; its shadow records the URI it was given.
        return shadowOf((VideoView) views.get(0));
    }

    /** A video item plays the server's h264 video; at its end the next video of the section is offered, and a tap plays it. */
    @Test
    public void aVideoItemPlaysTheServersVideoAndTheNextOneFollows() throws Exception {
        Activity video = StartApp.tap(openWildlife(), "Tide pools at low tide");
        assertEquals(VideoActivity.class, video.getClass());
        ShadowVideoView player = player(video);
        assertEquals(System.getProperty("start.server") + "articles/tide-pools-1.mp4", player.getVideoURIString());
        // the video plays to its end
        MediaPlayer media = new MediaPlayer();
        media.setDataSource(video, Uri.parse(player.getVideoURIString()));
        player.getOnCompletionListener().onCompletion(media);
        StartApp.settle();
        assertEquals("Hermit crabs trade their shells", ((TextView) video.findViewById(R.id.auto_next_video_title)).getText().toString());
        video.findViewById(R.id.auto_next_button).performClick();
        // the button starts a new VideoActivity; follow shows it and stops the first one.
        Activity next = StartApp.follow(video);
        assertEquals(System.getProperty("start.server") + "articles/tide-pools-2.mp4", player(next).getVideoURIString());
        // back at the first video, played to its end again: Cancel leaves neither the countdown nor the next video's title, but the next/previous buttons
        StartApp.back(next);
        // player still refers to the first activity's VideoView, so this ends its video again.
        player.getOnCompletionListener().onCompletion(media);
        StartApp.settle();
        // isShown is true only if the view and all its ancestors are visible.
        assertTrue(video.findViewById(R.id.auto_next_countdown).isShown());
        video.findViewById(R.id.auto_next_cancel).performClick();
        assertTrue(!video.findViewById(R.id.auto_next_countdown).isShown() && !video.findViewById(R.id.auto_next_video_title).isShown() && video.findViewById(R.id.next).isShown());
    }

    /** Below the player, the video's title and the section's more videos: a tap plays one, after which no more follow (a YouTube video can't play here). */
    @Test
    public void theMoreVideosListPlaysTheVideoTapped() {
        Activity video = StartApp.tap(openWildlife(), "Tide pools at low tide");
        String texts = ServerStartTest.textsOf(video);
        assertTrue(texts, texts.contains("tide pools at low tide\n") && texts.contains("more videos from wildlife\n"));
        Activity next = StartApp.tap(video, "Hermit crabs trade their shells");
        assertEquals(System.getProperty("start.server") + "articles/tide-pools-2.mp4", player(next).getVideoURIString());
        texts = ServerStartTest.textsOf(next);
        assertTrue(texts, texts.contains("hermit crabs trade their shells\n") && texts.contains("no more videos\n"));
    }

    /** The sample's Ocean Videos list (a scrolling feed), found from the Explore tab and scrolled to its end. */
    static Activity oceanVideosScrolledToTheEnd() {
        Activity list = openFromExplore("ocean", "# OCEAN VIDEOS");
        List<View> feeds = new ArrayList<>();
        StartApp.findViews(list.getWindow().getDecorView(), view -> view instanceof RecyclerView, feeds);
        RecyclerView feed = (RecyclerView) feeds.get(0);
        feed.scrollToPosition(feed.getAdapter().getItemCount() - 1);
        StartApp.settle();
        return list;
    }

    /** A video list opens as a scrolling feed of its videos; a tap on one plays it. */
    @Test
    public void aVideoListScrollsAndItsVideosPlay() {
        Activity list = oceanVideosScrolledToTheEnd();
        RecyclerView feed = (RecyclerView) ItemDetailTest.views(list, RecyclerView.class::isInstance).get(0);
        // the feed's ad (after two rows, as the sample's pacing asks) stands between the last video and the list's end
        for (int i = 0; i < 10 && !ServerStartTest.textsOf(list).contains("hermit crabs trade their shells\n"); i++) {
            feed.scrollBy(0, -200);
            StartApp.settle();
        }
        assertTrue(ServerStartTest.textsOf(list), ServerStartTest.textsOf(list).contains("shorefilms.example\n"));   // a row's source, without a price
        Activity video = StartApp.tap(list, "Hermit crabs trade their shells");
        assertEquals(VideoActivity.class, video.getClass());
        assertEquals(System.getProperty("start.server") + "articles/tide-pools-2.mp4", player(video).getVideoURIString());
        assertTrue(ServerStartTest.textsOf(video), ServerStartTest.textsOf(video).contains("no more videos\n"));   // the list's audio item is no video
    }

    /** YouTube's player service is not here: a YouTube item goes to the YouTube app or the browser, with its watch page. */
    @Test
    public void aYouTubeItemLeavesTheReaderWithItsWatchPage() {
        Activity section = openWildlife();
        FlipView pages = section.findViewById(R.id.section_view_vertical_flipview);
        List<View> titles = new ArrayList<>();
        // pages 1 to 3 are tried, stopping at the first that shows the title.
        for (int page = 1; titles.isEmpty() && page < 4; page++) {   // a video has a page of its own
            pages.setCurrentPage(page, false);
            StartApp.settle();
            StartApp.findViews(section.getWindow().getDecorView(), view -> view instanceof TextView && "Puffins come home to nest".contentEquals(((TextView) view).getText()), titles);
        }
        // the first match; the climb below reaches the nearest ancestor with a click listener.
        View tapped = titles.get(0);
        while (!tapped.hasOnClickListeners()) tapped = (View) tapped.getParent();
        tapped.performClick();
        // not followed: the intent leaves the app, so it is only read from the queue.
        Intent watch = shadowOf(section).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals("https://www.youtube.com/watch?v=puffins0001", watch.getDataString());
    }
}
