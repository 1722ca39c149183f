package rx;

import android.content.Context;

import flipboard.service.GlobalPrefs;

/**
 * The short link the app was installed through from the Play Store, kept once the install referrer is read.
 */
public final class ReferralLinks {
    public static final String FLIPIT_URL_KEY = "key_playstore_flipit_url";

    private ReferralLinks() {
    }

    /** Returns the referral's short link, or null when the install came without one. */
    public static String read(Context context) {
        return GlobalPrefs.getGlobalSharedPrefs().getString(FLIPIT_URL_KEY, null);
    }
}
