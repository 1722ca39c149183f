// Stand-in for the OMID SDK (not served here): sessions and events do nothing.
package com.iab.omid.library.flipboard.adsession;

public final class AdSessionConfiguration {
    private AdSessionConfiguration() {}

    public static AdSessionConfiguration createAdSessionConfiguration(CreativeType creativeType, ImpressionType impressionType,
            Owner impressionOwner, Owner mediaEventsOwner, boolean isolateVerificationScripts) {
        return new AdSessionConfiguration();
    }
}
