// Stand-in for Google Mobile Ads (not served here): loading an ad always reports no fill.
package com.google.android.gms.ads.admanager;

import android.location.Location;
import com.google.android.gms.ads.AdRequest;
import java.util.List;

public final class AdManagerAdRequest extends AdRequest {
    private AdManagerAdRequest() {}

    public static final class Builder {
        /**
         * Each setter here drops its value; the SDK sends these with the ad request.
         */
        public Builder addCustomTargeting(String key, String value) { return this; }

        public Builder addCustomTargeting(String key, List<String> values) { return this; }

        public Builder setPublisherProvidedId(String publisherProvidedId) { return this; }

        public Builder setLocation(Location location) { return this; }

        public Builder setNeighboringContentUrls(List<String> urls) { return this; }

        public AdManagerAdRequest build() { return new AdManagerAdRequest(); }
    }
}
