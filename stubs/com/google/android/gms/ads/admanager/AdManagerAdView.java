// Stand-in for Google Mobile Ads (not served here): loading an ad always reports no fill.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

public class AdManagerAdView extends FrameLayout {
    private String adUnitId;
    private AdSize[] adSizes = new AdSize[0];
    private AdListener adListener;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void setAdSizes(AdSize... adSizes) { this.adSizes = adSizes.clone(); }

    public AdSize getAdSize() { return adSizes.length > 0 ? adSizes[0] : null; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public ResponseInfo getResponseInfo() { return null; }

    /** Never loads: reports no fill to the ad listener on the main thread. */
    public void loadAd(AdManagerAdRequest request) {
        final AdListener l = adListener;
        if (l == null) return;
        new Handler(Looper.getMainLooper()).post(() ->
                l.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.")));
    }

    public void pause() {}

    public void resume() {}

    /**
     * Does nothing in this stub, unlike the Mobile Ads SDK, where it destroys the banner and frees
     * its resources.
     */
    public void destroy() {}
}
