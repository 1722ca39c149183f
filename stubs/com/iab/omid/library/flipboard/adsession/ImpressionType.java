// Stand-in for the OMID SDK (not served here): sessions and events do nothing.
package com.iab.omid.library.flipboard.adsession;

public enum ImpressionType {
    VIEWABLE
}
