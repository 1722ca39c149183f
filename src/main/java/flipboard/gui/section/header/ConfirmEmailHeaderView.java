package flipboard.gui.section.header;

import flipboard.service.FlipboardManager;

/** Header asking the user to confirm their email address; whether it was dismissed is kept in the app prefs. */
public class ConfirmEmailHeaderView {

    static final String PREF_DISMISSED = "confirm_email_header_dismissed";

    /** Forget that the header was dismissed, so that it shows again. */
    public static void reset() {
        FlipboardManager.requireInstance().getPrefs().edit().remove(PREF_DISMISSED).apply();
    }
}
