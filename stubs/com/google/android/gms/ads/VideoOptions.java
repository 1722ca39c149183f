// Stand-in for Google Mobile Ads (not served here): loading an ad always reports no fill.
package com.google.android.gms.ads;

public final class VideoOptions {
    private VideoOptions() {}

    public static final class Builder {
        public Builder setCustomControlsRequested(boolean requested) { return this; }

        public VideoOptions build() { return new VideoOptions(); }
    }
}
