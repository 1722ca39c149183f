// Stand-in for Google Mobile Ads (not served here): loading an ad always reports no fill.
package com.google.android.gms.ads;

public final class ResponseInfo {
    private ResponseInfo() {}

    public String getMediationAdapterClassName() { return null; }
}
