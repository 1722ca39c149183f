// Stand-in for Amazon's ad SDK (not served here): a bid request always reports failure.
package com.amazon.device.ads;

public final class AdError {
    private final String message;

    public AdError(String message) { this.message = message; }

    public String getMessage() { return message; }
}
