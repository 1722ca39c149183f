// Stand-in for SourcePoint's CCPA UserConsent: the US privacy string and consent status of a user.
package com.sourcepoint.ccpa_cmplibrary;

public class UserConsent {
    public enum ConsentStatus { rejectedNone, rejectedSome, rejectedAll, consentedAll }

    public String uspstring;
    public ConsentStatus status;
}
