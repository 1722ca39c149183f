// Stand-in for the OMID SDK (not served here): sessions and events do nothing.
package com.iab.omid.library.flipboard.adsession.media;

import com.iab.omid.library.flipboard.adsession.AdSession;

public final class MediaEvents {
    private MediaEvents() {}

    public static MediaEvents createMediaEvents(AdSession adSession) { return new MediaEvents(); }

    public void start(float duration, float mediaPlayerVolume) {}

    public void firstQuartile() {}

    public void midpoint() {}

    public void thirdQuartile() {}

    public void complete() {}

    public void pause() {}

    public void resume() {}

    public void playerStateChange(PlayerState playerState) {}
}
