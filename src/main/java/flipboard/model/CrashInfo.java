/*
 * Collects recent activity for crash reports: the last network URLs, a breadcrumb trail, and the
 * last screen, section and item seen. Each new URL or breadcrumb goes into a bounded queue and is
 * also logged to Firebase Crashlytics. The queues therefore hold only the newest entries, while
 * the crash log receives every one.
 */
package flipboard.model;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.User2;

import java.util.LinkedList;
import java.util.Queue;

import flipboard.model.BaseFavorites;

/**
 * Operational data used for crash reports.
 */
public class CrashInfo extends BaseFavorites {

    /**
     * Prefers the screen name of the current user's account found under "flipboard". When no such
     * account exists it falls back to the user's uid.
     */
    public static String getUserIdForCrash() {
        User2 userSession = FlipboardManager.requireInstance().getCurrentUser();
        Account account = userSession.findAccount("flipboard");
        return account != null ? account.getScreenName() : userSession.uid;
    }

    public final Breadcrumbs breadcrumbs = new Breadcrumbs();

    public String lastEnteredScreen;

    public String lastSectionId;

    public String lastItemId;

    public String lastItemSectionId;

    public String lastItemSourceUrl;

    public final LinkedList<String> networkRequestUrls = new LinkedList<>();

    /**
     * The whole update runs under the list's lock. At 50 entries the oldest URL is dropped before
     * the new one is added, so the 51st URL displaces the first and the list never exceeds 50.
     */
    public void trackNetworkUrl(String url) {
        synchronized (networkRequestUrls) {
            if (networkRequestUrls.size() >= 50) {
                networkRequestUrls.poll();
            }
            networkRequestUrls.offer(url);

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(url);
        }
    }

    public static class Breadcrumbs extends BaseFavorites {
        public final Queue<String> crumbs = new LinkedList<>();

        public void add(String crumb) {
            // Track the last N breadcrumbs.
            if (crumbs.size() >= 20) {
                // With 20 crumbs already stored, the oldest is removed before the new one is
                // queued, so at most 20 remain.
                crumbs.poll();
            }
            crumbs.offer(crumb);

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(crumb);
        }
    }
}
