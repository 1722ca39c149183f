package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;

import androidx.media.MediaBrowserServiceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

import flipboard.media.MediaPlaybackService;

/**
 * Audio: an audio item plays in the app's media service (MediaPlaybackService, the manifest's MediaBrowserService).
 * Robolectric binds no service by itself, so the test does the system's part; its media sessions hand no command
 * on to the session's callback (their controller binder is an empty proxy), so the player's state is not checked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AudioTest extends ContentServer {
    /** A tap on the Ocean Videos list's audio item connects the app's player (MediaPlaybackController) to the media service. */
    @Test
    public void anAudioItemConnectsToTheMediaService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo info = app.getPackageManager().resolveService(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0).serviceInfo;
        assertEquals(MediaPlaybackService.class.getName(), info.name);
        Intent browse = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(new ComponentName(info.packageName, info.name));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(browse, browse.getComponent(),
                Robolectric.setupService(MediaPlaybackService.class).onBind(browse));
        StartApp.tap(VideoTest.oceanVideosScrolledToTheEnd(), "Waves on the shore at dawn");
        assertTrue(shadowOf(app).getBoundServiceConnections().toString(),
                shadowOf(app).getBoundServiceConnections().stream().anyMatch(c -> c.getClass().getName().startsWith("android.media.browse.MediaBrowser")));
    }
}
