package flipboard.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Process;

import androidx.media.MediaBrowserServiceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import flipboard.media.MediaPlaybackService;
import flipboard.service.FlipboardManager;
import kotlin.Unit;

/**
 * Audio: an audio item plays in the app's media service (MediaPlaybackService, the manifest's MediaBrowserService).
 * Robolectric binds no service by itself, so the test does the system's part; its media session service hands a
 * controller's command on to the session's callback as the platform's does (Sessions).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, shadows = AudioTest.Sessions.class)
public class AudioTest extends ContentServer {
    /**
     * A tap on the Ocean Videos list's audio item connects the app's player (MediaPlaybackController) to the media service,
     * whose player plays the item: the app's player hears the session's state change to playing.
     */
    @Test
    public void anAudioItemPlaysInTheMediaService() {
        Application app = RuntimeEnvironment.getApplication();
        // This finds the service the manifest declares for the MediaBrowserService action in this
        // package. With none declared, resolveService gives null and .serviceInfo throws.
        ServiceInfo info = app.getPackageManager().resolveService(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setPackage(app.getPackageName()), 0).serviceInfo;
        assertEquals(MediaPlaybackService.class.getName(), info.name);
        Intent browse = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(new ComponentName(info.packageName, info.name));
        // Any bindService with this intent now gets the binder of a MediaPlaybackService that
        // Robolectric created, as the system would hand one out on a real bind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(browse, browse.getComponent(),
                Robolectric.setupService(MediaPlaybackService.class).onBind(browse));
        List<Boolean> playing = new ArrayList<>();
        // Every state change is kept, not just the last. The Kotlin listener has to return Unit.
        FlipboardManager.Companion.getInstance().getMediaPlaybackController().addPlaybackStateListener((id, isPlaying) -> {
            playing.add(isPlaying);
            return Unit.INSTANCE;
        });
        StartApp.tap(VideoTest.oceanVideosScrolledToTheEnd(), "Waves on the shore at dawn");
        // This passes if the player was reported playing at any point, even if it stopped
        // afterwards.
        assertTrue(playing + "\n" + ContentServer.log, playing.contains(true));
    }

    /**
     * The system's media session service, as far as a session's controller needs it: a controller's command (play,
     * playFromUri, pause...) reaches the session's callback with the caller's package, as the platform's session record
     * hands it on (Robolectric's gives each session an empty controller binder).
     */
    @Implements(MediaSessionManager.class)
    public static class Sessions extends ShadowMediaSessionManager {
        @Implementation
        protected ISession createSession(MediaSession.CallbackStub callback, String tag, Bundle info) {
            // This answers every controller call that is not a session command, with a do-nothing
            // deep proxy.
            ISessionController empty = ReflectionHelpers.createDeepProxy(ISessionController.class);
            ISessionController controller = (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                    new Class<?>[] {ISessionController.class}, (proxy, method, args) -> {
                        for (Method command : ISessionCallback.class.getMethods()) {
                            // A command matches a callback method named "on" plus its name,
                            // ignoring case, that takes two more parameters. Calls without
                            // arguments have args null and go to the empty controller.
                            if (args != null && command.getParameterCount() == args.length + 2 && command.getName().equalsIgnoreCase("on" + method.getName())) {
                                // The caller's pid and uid go in after the package: a command
                                // (package, a, b) reaches the callback as (package, pid, uid, a,
                                // b).
                                Object[] from = new Object[args.length + 2];
                                from[0] = args[0];
                                // The caller is this process, so its own pid and uid stand for the
                                // controller's.
                                from[1] = Process.myPid();
                                from[2] = Process.myUid();
                                System.arraycopy(args, 1, from, 3, args.length - 1);
                                return command.invoke(callback, from);
                            }
                        }
                        return method.invoke(empty, args);
                    });
            ISession session = ReflectionHelpers.createDeepProxy(ISession.class);
            // Only getController is answered here; every other session call goes to the deep
            // proxy.
            return (ISession) Proxy.newProxyInstance(ISession.class.getClassLoader(), new Class<?>[] {ISession.class},
                    (proxy, method, args) -> method.getName().equals("getController") ? controller : method.invoke(session, args));
        }
    }
}
