// Stand-in for the OMID SDK (not served here): sessions and events do nothing.
package com.iab.omid.library.flipboard.adsession;

import android.view.View;

public final class AdSession {
    private AdSession() {}

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        return new AdSession();
    }

    public void registerAdView(View adView) {}

    public void start() {}

    public void finish() {}
}
