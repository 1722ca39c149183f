/*
 * Enforces a per-service article meter. Each content service has its own SharedPreferences file
 * holding a timestamp for each counted article, keyed by its source URL without the scheme, plus a
 * period start time and a count of items read in the period. getMeteringStatus decides whether an
 * item may be read, recordItemRead adds a newly read article to the count, getItemsReadThisPeriod
 * resets the counter once the configured period has passed, and getMeteringFooter builds the
 * footer message from the count and the limit. ensurePreferences must run before any lookup in
 * preferencesByService, and every method here that reads the map calls it first.
 */
package flipboard.util;

import android.content.Context;
import android.content.SharedPreferences;

import app.android.util.MessageFormatter;
import app.ads2.FlipLog;
import app.res3.StringRes;

import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import flipboard.model.BaseFavorites;

public class MeteringHelper {
    /**
     * Created on first use and filled with one preferences file per service id.
     */
    private static Map<String, SharedPreferences> preferencesByService;
    private static FlipLog log = FlipLog.getLogger("metering");

    /**
     * FULL means unrestricted: not metered, subscribed, or read within the expiry window. COUNTED
     * means allowed but using up a slot. NONE means the period limit has been reached.
     */
    public enum MeteringStatus {
        FULL,
        COUNTED,
        NONE
    }

    public enum PaywallAction {
        signIn,
        cancel,
        readArticle,
        subscribe
    }

    public enum RoadblockKind {
        roadblockPage
    }

    public static MeteringStatus getMeteringStatus(Context context, FeedItem item) {
        MeteringStatus meteringStatus = MeteringStatus.NONE;
        // An item that is null, not metered, or without a content service is always fully
        // readable, and no preferences are touched.
        if (item == null || !item.getMeteringEnabled() || item.getContentService() == null) {
            log.debug("Allowed to read item because item is not NYT or not metered", new Object[0]);
            meteringStatus = MeteringStatus.FULL;
        } else {
            Account serviceAccount = FlipboardManager.getInstance().getCurrentUser().getAccount(item.getContentService());
            if (serviceAccount != null && serviceAccount.hasValidSubscription()) {
                log.debug("Allowed to read item because user is entitled", new Object[0]);
                meteringStatus = MeteringStatus.FULL;
            } else {
                ensurePreferences(context, item.getContentService());
                ConfigService service = FlipboardManager.getInstance().getConfigService(item.getContentService());
                SharedPreferences prefs = preferencesByService.get(item.getContentService());
                String key = toPreferenceKey(item.getSourceURL());
                // The article's stored read time is checked against the expiry, which the config
                // gives in seconds. For example, an expiry of 86400 is 86,400,000 ms, so an
                // article read 25 hours ago is expired. Its entry is removed, and the item goes
                // through the count check as if new.
                if (prefs.contains(key)) {
                    log.debug("We've seen this article before: %s", key);
                    long when = prefs.getLong(key, -1L);
                    long delta = System.currentTimeMillis() - when;
                    long expireIn = service.meteringReadArticleExpirationTime * 1000L;
                    if (delta > expireIn) {
                        log.debug("But it's expired, last used %d ms ago", Long.valueOf(delta));
                        prefs.edit().remove(key).apply();
                    } else {
                        meteringStatus = MeteringStatus.FULL;
                    }
                }
                // This only decides the status; nothing is recorded here, which is
                // recordItemRead's job. With a limit of 10, a count of 9 gives COUNTED and a count
                // of 10 gives NONE.
                int itemsRead = getItemsReadThisPeriod(context, item.getContentService());
                if (meteringStatus == MeteringStatus.NONE && itemsRead < service.meteringMaxArticleCountPerSession) {
                    log.debug("Allowed to read item because we havent reached the daily limit yet (%d/%d)", Integer.valueOf(itemsRead), Integer.valueOf(service.meteringMaxArticleCountPerSession));
                    meteringStatus = MeteringStatus.COUNTED;
                }
            }
        }
        log.debug("Allowed to read item? %s", meteringStatus);
        return meteringStatus;
    }

    // Drops the scheme so the same article under http and https maps to one key
    private static String toPreferenceKey(String sourceUrl) {
        if (sourceUrl == null) {
            return null;
        }
        int schemeIndex = sourceUrl.indexOf(58);
        if (schemeIndex > 0) {
            return sourceUrl.substring(schemeIndex);
        }
        return sourceUrl;
    }

    public static int getItemsReadThisPeriod(Context context, String serviceId) {
        ensurePreferences(context, serviceId);
        SharedPreferences prefs = preferencesByService.get(serviceId);
        // Without a period start, the stored count is returned as it is, which is 0 when nothing
        // has been recorded.
        if (prefs.contains("start_of_period")) {
            long startOfTodayMillisSinceEpoch = prefs.getLong("start_of_period", 0L);
            ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
            Calendar startOfDay = Calendar.getInstance();
            startOfDay.setTimeInMillis(startOfTodayMillisSinceEpoch);
            Calendar nowDay = Calendar.getInstance();
            // Calendar.DAY_OF_YEAR, WEEK_OF_YEAR or MONTH
            int calendarUnits = 6;
            String str = service.meteringTimeUnit;
            // A null unit counts as "day". Any value other than "day" or "week" falls to the month
            // field.
            if (str != null && !str.equals("day")) {
                if (service.meteringTimeUnit.equals("week")) {
                    calendarUnits = 3;
                } else {
                    calendarUnits = 2;
                }
            }
            // Despite the variable's name, this is a difference in the chosen unit. For example, a
            // week unit with 1 unit per session, started in week 10 and checked in week 11, gives
            // 1, and the period resets.
            int daysSinceCounterDay = nowDay.get(calendarUnits) - startOfDay.get(calendarUnits);
            // Checking the year covers the wrap at year end, where the field difference would be
            // negative, such as day 365 to day 1.
            if (daysSinceCounterDay >= service.meteringUnitsPerSession || nowDay.get(1) > startOfDay.get(1)) {
                prefs.edit().remove("start_of_period").remove("items_read_this_period").apply();
            }
        }
        // After a reset both keys are gone, so this returns 0 and the next recorded read starts a
        // new period.
        return prefs.getInt("items_read_this_period", 0);
    }

    /**
     * Returns null when metering is off, there is no config, the user is subscribed, or the count
     * is below the configured minimum.
     */
    public static MeteringFooter getMeteringFooter(Context context, FeedItem item) {
        if (item.getMeteringEnabled()) {
            ConfigService itemConfig = item.getContentConfigService();
            if (itemConfig == null) {
                return null;
            }
            Account account = FlipboardManager.getInstance().getCurrentUser().getAccount(itemConfig.id);
            if (account == null || !account.hasValidSubscription()) {
                int itemsRead = getItemsReadThisPeriod(context, item.getContentService());
                // An unread item is counted in advance, so the footer shown with it includes this
                // article before recordItemRead stores it.
                if (!isItemAlreadyRead(context, item)) {
                    itemsRead++;
                }
                ConfigService service = item.getContentConfigService();
                if (service != null) {
                    String meteringUnitName = getMeteringUnitPlural(service);
                    if (itemsRead >= service.minimumReadArticlesBeforeMeteringShown) {
                        // The displayed count is capped at the limit. For example, with a limit of
                        // 5 and 5 already read, a new item gives 6, which is shown as 5.
                        String meterMessage = MessageFormatter.format(meteringUnitName, Math.min(itemsRead, itemConfig.meteringMaxArticleCountPerSession), Integer.valueOf(itemConfig.meteringMaxArticleCountPerSession), itemConfig.displayName());
                        return new MeteringFooter(meterMessage);
                    }
                }
            }
        }
        return null;
    }

    public static String getMeteringUnitLabel(ConfigService config) {
        int articleMeterUnit;
        String str = config.meteringTimeUnit;
        // The same mapping as the period reset: null or "day" gives day, "week" gives week, and
        // anything else gives month.
        if (str == null || str.equals("day")) {
            articleMeterUnit = StringRes.meteringUnitDay;
        } else if (config.meteringTimeUnit.equals("week")) {
            articleMeterUnit = StringRes.meteringUnitWeek;
        } else {
            articleMeterUnit = StringRes.meteringUnitMonth;
        }
        return FlipboardManager.getInstance().getContext().getString(articleMeterUnit);
    }

    public static String getMeteringUnitPlural(ConfigService config) {
        int articleMeterUnitPlural;
        String str = config.meteringTimeUnit;
        // Same unit mapping as getMeteringUnitLabel, but returns the plural resource, which
        // getMeteringFooter uses as its message pattern.
        if (str == null || str.equals("day")) {
            articleMeterUnitPlural = StringRes.meteringUnitDayPlural;
        } else if (config.meteringTimeUnit.equals("week")) {
            articleMeterUnitPlural = StringRes.meteringUnitWeekPlural;
        } else {
            articleMeterUnitPlural = StringRes.meteringUnitMonthPlural;
        }
        return FlipboardManager.getInstance().getContext().getString(articleMeterUnitPlural);
    }

    public static class MeteringFooter extends BaseFavorites {
        /**
         * The finished footer text, already formatted with the count, the limit and the service
         * name.
         */
        public final String meterMessage;

        public MeteringFooter(String meterMessage) {
            this.meterMessage = meterMessage;
        }
    }

    private static boolean isItemAlreadyRead(Context context, FeedItem item) {
        ensurePreferences(context, item.getContentService());
        SharedPreferences prefs = preferencesByService.get(item.getContentService());
        // An article counts as read whenever its key exists, even if its timestamp has expired.
        return prefs.contains(toPreferenceKey(item.getSourceURL()));
    }

    private static void ensurePreferences(Context context, String serviceId) {
        if (preferencesByService == null) {
            preferencesByService = new HashMap<>(10);
        }
        if (!preferencesByService.containsKey(serviceId)) {
            // One preferences file per service id, so each service's counts and timestamps are
            // kept apart.
            SharedPreferences prefs = context.getSharedPreferences("shared_prefs_metering_" + serviceId, 0);
            preferencesByService.put(serviceId, prefs);
        }
    }

    public static void recordItemRead(Context context, FeedItem item) {
        if (item.getMeteringEnabled()) {
            ConfigService service = item.getContentConfigService();
            if (service == null) {
                return;
            }
            ensurePreferences(context, item.getContentService());
            SharedPreferences prefs = preferencesByService.get(item.getContentService());
            String key = toPreferenceKey(item.getSourceURL());
            // Only the first read of a URL is counted. Rereading an article already stored changes
            // nothing.
            if (!prefs.contains(key)) {
                int newCount = getItemsReadThisPeriod(context, item.getContentService()) + 1;
                // Stops before the count would exceed the limit, so the stored count never goes
                // above it. For example, with a limit of 3 and a count of 3, nothing is stored.
                if (newCount > service.meteringMaxArticleCountPerSession) {
                    log.debug("Item count has exceeded metering units", new Object[0]);
                    return;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("items_read_this_period", newCount);
                long now = System.currentTimeMillis();
                editor.putLong(key, now);
                // The period starts at the first article recorded after a reset, not at a calendar
                // boundary.
                if (!prefs.contains("start_of_period")) {
                    editor.putLong("start_of_period", now);
                }
                // apply updates the in-memory values at once and writes to disk in the background,
                // so the next status check sees this read.
                editor.apply();
                log.debug("Item not read yet, items read today including this one: %d", Integer.valueOf(newCount));
            }
        }
    }
}
