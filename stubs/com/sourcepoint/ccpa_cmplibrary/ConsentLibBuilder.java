// Stand-in for SourcePoint's CCPA ConsentLibBuilder: keeps the settings and callbacks for the stand-in CCPAConsentLib.
package com.sourcepoint.ccpa_cmplibrary;

import android.app.Activity;

public class ConsentLibBuilder {
    final Integer accountId;
    final String propertyName;
    final Integer propertyId;
    final String pmId;
    final Activity activity;
    CCPAConsentLib.DebugLevel debugLevel = CCPAConsentLib.DebugLevel.OFF;
    boolean stagingCampaign;
    String authId;
    CCPAConsentLib.Callback onConsentUIReady;
    CCPAConsentLib.Callback onConsentUIFinished;
    CCPAConsentLib.Callback onConsentReady;
    CCPAConsentLib.Callback onErrorOccurred;

    ConsentLibBuilder(Integer accountId, String propertyName, Integer propertyId, String pmId, Activity activity) {
        this.accountId = accountId;
        this.propertyName = propertyName;
        this.propertyId = propertyId;
        this.pmId = pmId;
        this.activity = activity;
    }

    public ConsentLibBuilder setDebugLevel(CCPAConsentLib.DebugLevel level) {
        debugLevel = level;
        return this;
    }

    public ConsentLibBuilder setStagingCampaign(boolean staging) {
        stagingCampaign = staging;
        return this;
    }

    public ConsentLibBuilder setAuthId(String authId) {
        this.authId = authId;
        return this;
    }

    public ConsentLibBuilder setOnConsentUIReady(CCPAConsentLib.Callback callback) {
        onConsentUIReady = callback;
        return this;
    }

    public ConsentLibBuilder setOnConsentUIFinished(CCPAConsentLib.Callback callback) {
        onConsentUIFinished = callback;
        return this;
    }

    /**
     * Stored but never called in this stub, where only onErrorOccurred ever runs; SourcePoint's
     * library calls it once consent is ready.
     */
    public ConsentLibBuilder setOnConsentReady(CCPAConsentLib.Callback callback) {
        onConsentReady = callback;
        return this;
    }

    public ConsentLibBuilder setOnErrorOccurred(CCPAConsentLib.Callback callback) {
        onErrorOccurred = callback;
        return this;
    }

    public CCPAConsentLib build() {
        return new CCPAConsentLib(this);
    }
}
