/*
 * Works out once per process whether the YouTube player API service can be used, whether only the
 * YouTube app is installed, or neither, and keeps the answer in a static field for
 * getAvailability. createRequest builds a player fragment and starts initializing it, and the
 * result is reported to the given listener.
 */
package app.ads2;

import android.content.pm.PackageManager;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import flipboard.service.FlipboardManager;

public class YouTubeAvailability {
    public static final DebugLogger log = DebugLogger.get2("youtube");

    /**
     * One of:
     * 0 (absent)
     * 1 (installed but player lib absent)
     * 2 (installed and player lib installed)
     */
    private static int availability = -1;

    /**
     * -1 means not yet checked, so only the first call probes. The API service check wins;
     * otherwise a package lookup decides between 1 and 0.
     */
    private static void detectAvailability() {
        if (availability == -1) {
            if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(FlipboardManager.requireInstance().getContext()).equals(YouTubeInitializationResult.SUCCESS)) {
                availability = 2;
            } else {
                PackageManager packageManager = FlipboardManager.requireInstance().getContext().getPackageManager();
                try {
                    // The lookup only tests whether the package exists; a missing package throws
                    // and gives 0.
                    packageManager.getPackageInfo("com.google.android.youtube", PackageManager.GET_ACTIVITIES);
                    availability = 1;
                } catch (PackageManager.NameNotFoundException e) {
                    availability = 0;
                }
            }
        }
    }

    public static YouTubePlayerSupportFragment createRequest(YouTubePlayer.OnInitializedListener initializedListener) {
        YouTubePlayerSupportFragment result = YouTubePlayerSupportFragment.newInstance();
        // Initialization is asynchronous, and its success or failure arrives through the listener.
        result.initialize("YOUR_YOUTUBE_API_KEY", initializedListener);
        return result;
    }

    public static int getAvailability() {
        detectAvailability();
        return availability;
    }
}
