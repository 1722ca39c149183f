// Stand-in for Amazon's ad SDK (not served here): a bid request always reports failure.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public final class DTBAdRequest {
    /**
     * These targets and sizes are ignored here, while Amazon's SDK sends them with the bid
     * request.
     */
    public void putCustomTarget(String key, String value) {}

    public void setSizes(DTBAdSize... sizes) {}

    /** Never bids: reports onFailure to the callback on the main thread. */
    public void loadAd(DTBAdCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(new AdError("No ad available (stand-in).")));
    }
}
