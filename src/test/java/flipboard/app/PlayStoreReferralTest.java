package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import flipboard.activities.SectionActivity;

/** An install from a short link: the Play Store's install referrer names the link, which the app opens at its first start. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PlayStoreReferralTest extends ContentServer {
    /** The referrer's flip.it link is lengthened by the server, and the first start opens the section it stands for. */
    @Test
    public void aFirstStartOpensTheLinkTheAppWasInstalledFrom() {
        // The referrer is query-formatted. Its flipit parameter carries the link, and the utm
        // parameters ride along.
        StartApp.installedFromPlayStore("flipit=https://flip.it/Sc1ence&utm_source=share&utm_medium=link");
        // Only a first start acts on the referrer. The section starts after the link is
        // lengthened, so it is followed from the launch.
        Activity section = StartApp.follow(StartApp.launch("first"));
        assertTrue(ContentServer.log.toString(), ContentServer.log.toString().contains("/v1/social/lengthenURL/"));
        assertEquals(SectionActivity.class, section.getClass());
        assertTrue(ServerStartTest.textsOf(section), ServerStartTest.textsOf(section).contains("a new map of the ocean floor\n"));
    }
}
