// Stand-in for the OMID SDK (not served here): sessions and events do nothing.
package com.iab.omid.library.flipboard.adsession;

public final class Partner {
    private Partner() {}

    public static Partner createPartner(String name, String version) { return new Partner(); }
}
