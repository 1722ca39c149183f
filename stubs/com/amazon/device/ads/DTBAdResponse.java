// Stand-in for Amazon's ad SDK (not served here): a bid request always reports failure.
package com.amazon.device.ads;

import java.util.List;
import java.util.Map;

public abstract class DTBAdResponse {
    public abstract Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams();
}
