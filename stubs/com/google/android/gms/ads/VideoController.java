// Stand-in for Google Mobile Ads (not served here): loading an ad always reports no fill.
package com.google.android.gms.ads;

public final class VideoController {
    private VideoLifecycleCallbacks callbacks;
    private boolean muted;

    public boolean isCustomControlsEnabled() { return false; }

    public boolean isMuted() { return muted; }

    public void mute(boolean mute) { muted = mute; }

    /**
     * Plays nothing in this stub, unlike the Mobile Ads SDK, which starts the ad's video.
     */
    public void play() {}

    public void pause() {}

    public VideoLifecycleCallbacks getVideoLifecycleCallbacks() { return callbacks; }

    public void setVideoLifecycleCallbacks(VideoLifecycleCallbacks callbacks) { this.callbacks = callbacks; }

    public abstract static class VideoLifecycleCallbacks {
        public void onVideoStart() {}
        public void onVideoPlay() {}
        public void onVideoPause() {}
        public void onVideoEnd() {}
    }
}
