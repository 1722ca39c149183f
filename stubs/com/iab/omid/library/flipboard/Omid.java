// Stand-in for the OMID SDK (not served here): sessions and events do nothing.
package com.iab.omid.library.flipboard;

import android.content.Context;

public final class Omid {
    private static volatile boolean active;

    private Omid() {}

    public static void activate(Context context) { active = true; }

    public static boolean isActive() { return active; }
}
