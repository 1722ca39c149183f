// Stand-in for Amazon's ad SDK (not served here): a bid request always reports failure.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse adResponse);
}
