// Stand-in for Amazon's ad SDK (not served here): a bid request always reports failure.
package com.amazon.device.ads;

public final class DTBAdSize {
    public DTBAdSize(int width, int height, String slotUUID) {}
}
