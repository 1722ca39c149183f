// Stand-in for the OMID SDK (not served here): sessions and events do nothing.
package com.iab.omid.library.flipboard.adsession;

import com.iab.omid.library.flipboard.adsession.media.VastProperties;

public final class AdEvents {
    private AdEvents() {}

    public static AdEvents createAdEvents(AdSession adSession) { return new AdEvents(); }

    public void impressionOccurred() {}

    public void loaded() {}

    public void loaded(VastProperties vastProperties) {}
}
