// Stand-in for Google Mobile Ads (not served here): loading an ad always reports no fill.
package com.google.android.gms.ads;

public interface MediaContent {
    boolean hasVideoContent();

    VideoController getVideoController();

    float getAspectRatio();
}
