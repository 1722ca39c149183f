// Stand-in for SourcePoint's CCPA consent library: the consent service can't be reached, so run() and showPm() report an error through onErrorOccurred and no consent UI is ever shown.
package com.sourcepoint.ccpa_cmplibrary;

import android.app.Activity;
import android.webkit.WebView;

public class CCPAConsentLib {
    public enum DebugLevel { DEBUG, OFF }

    public interface Callback {
        void run(CCPAConsentLib consentLib);
    }

    public UserConsent userConsent;
    public boolean ccpaApplies;
    public ConsentLibException error;
    public WebView webView;

    private final ConsentLibBuilder builder;

    CCPAConsentLib(ConsentLibBuilder builder) {
        this.builder = builder;
        this.webView = new WebView(builder.activity);
    }

    public static ConsentLibBuilder newBuilder(Integer accountId, String propertyName, Integer propertyId, String pmId, Activity activity) {
        return new ConsentLibBuilder(accountId, propertyName, propertyId, pmId, activity);
    }

    public void run() {
        fail();
    }

    public void showPm() {
        fail();
    }

    private void fail() {
        error = new ConsentLibException("SourcePoint consent library is not available");
        if (builder.onErrorOccurred != null) {
            builder.onErrorOccurred.run(this);
        }
    }
}
