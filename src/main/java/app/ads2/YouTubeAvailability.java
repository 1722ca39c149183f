package app.ads2;

import android.content.pm.PackageManager;

import d8.a_2;
import d8.b_2;
import d8.c_2;
import d8.d_2;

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

    private static void detectAvailability() {
        if (availability == -1) {
            if (a_2.b(FlipboardManager.requireInstance().getContext()).equals(b_2.SUCCESS)) {
                availability = 2;
            } else {
                PackageManager packageManager = FlipboardManager.requireInstance().getContext().getPackageManager();
                try {
                    packageManager.getPackageInfo("com.google.android.youtube", PackageManager.GET_ACTIVITIES);
                    availability = 1;
                } catch (PackageManager.NameNotFoundException e) {
                    availability = 0;
                }
            }
        }
    }

    public static d_2 createRequest(c_2.b_2 initializedListener) {
        d_2 result = d_2.A0();
        result.z0("YOUR_YOUTUBE_API_KEY", initializedListener);
        return result;
    }

    public static int getAvailability() {
        detectAvailability();
        return availability;
    }
}
