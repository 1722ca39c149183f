// Stand-in for the OMID SDK (not served here): sessions and events do nothing.
package com.iab.omid.library.flipboard.adsession;

import java.net.URL;

public final class VerificationScriptResource {
    private VerificationScriptResource() {}

    public static VerificationScriptResource createVerificationScriptResourceWithoutParameters(URL resourceUrl) {
        return new VerificationScriptResource();
    }

    public static VerificationScriptResource createVerificationScriptResourceWithParameters(String vendorKey, URL resourceUrl,
            String verificationParameters) {
        return new VerificationScriptResource();
    }
}
