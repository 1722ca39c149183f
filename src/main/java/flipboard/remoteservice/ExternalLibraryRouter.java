/*
 * Maps an external library's request (category, locale, content type) to a section id, and opens
 * items from that section. findSectionId reads a remote JSON config through a WatchFile, waiting
 * up to ten seconds for it to become ready, and looks up a key built from the three inputs.
 * openLibraryItem parses its string arguments into those inputs, resolves the section and starts
 * the item screen. Missing inputs or config give null or false; neither method throws for them.
 */
package flipboard.remoteservice;

import android.content.Context;

import app.android.util.CommonUtils;

import app.ads2.FlipLog;

import flipboard.service.FlipboardManager;
import flipboard.service.WatchFile;
import flipboard.util.ActivityIntents;

import java.util.Locale;
import java.util.Map;

import json.JsonUtil;

public class ExternalLibraryRouter {

    /**
     * Returns null when the category is null or empty, the locale is null, the config never
     * becomes ready, or no key matches. The call can block the calling thread for up to 10000 ms.
     */
    public static String findSectionId(String categoryId, Locale locale, FLFeedItemContentProvider.ContentType contentType) {
        String localCategoryId;
        if (categoryId == null || categoryId.length() == 0 || locale == null) {
            FlipLog.log(FlipLog.Level.ERROR, "Get section id null. Either categoryId is null/empty or locale is none");
            return null;
        } else {
            localCategoryId = categoryId;
        }

        // Look up the primary section
        WatchFile feedsFile = FlipboardManager.requireInstance().getRemoteFile("externalLibraryFeeds.json");
        // A fresh copy is requested first. awaitReady then returns at once if a cached or bundled
        // copy already makes the file ready.
        feedsFile.checkForUpdates();
        try {
            feedsFile.awaitReady(10000L);
        } catch (InterruptedException e) {
            // An interrupt only ends the wait early; the readiness check below still decides the
            // result.
            FlipLog.mainLogger.warnThrowable(e);
        }
        if (!feedsFile.isReady()) {
            FlipLog.log(FlipLog.Level.ERROR, "Get section id null. WatchFile not ready");
            return null;
        }
        String sectionId = null;
        byte[] bytes = feedsFile.readBytes();
        if (bytes != null) {
            @SuppressWarnings("unchecked") Map<String, Object> feedsConfig = JsonUtil.fromJson(bytes, Map.class);

            String countryCode = locale.getCountry().toLowerCase(Locale.US);
            // A locale without a country still yields a usable key segment instead of an empty
            // one.
            if (countryCode.length() == 0) {
                countryCode = "unknown";
            }

            // For category "news", Locale("en", "US") and TEXT the key is "news_us_text"; a locale
            // with no country gives "news_unknown_text".
            String key = localCategoryId + "_" + countryCode + "_" + contentType.toString().toLowerCase(Locale.US);
            sectionId = CommonUtils.getString(feedsConfig, key, null);
            FlipLog.log(FlipLog.Level.DEBUG, "Found section for API lib [Key: %s] [result: %s]", key, sectionId);
        } else {
            FlipLog.log(FlipLog.Level.ERROR, "Feeds file was supposed to be ready, but it had no data");
        }

        return sectionId;
    }

    public static boolean openLibraryItem(Context context, String category, String locale, String contentType, String itemId) {
        FlipLog.log(FlipLog.Level.DEBUG, "Handle url from fliplib showLibraryItem  [category: %s]  [contentType: %s]  [locale: %s]  [itemId: %s]", category, contentType, locale, itemId);
        if (category == null || locale == null || contentType == null || itemId == null) {
            FlipLog.log(FlipLog.Level.WARN, "Can't open item, parameters are not valid: category: %s, locale: %s, contentType: %s, itemId: %s", category, locale, contentType, itemId);
            return false;
        }

        try {
            FLFeedItemContentProvider.ContentType whichOne;
            Locale loc;
            // A string such as "en_US" gives Locale("en", "US"), while "en" gives a locale with no
            // country, which findSectionId keys as "unknown". Any parts after the second are
            // ignored.
            String [] localeParts = locale.split("_");
            loc = localeParts.length > 1 ? new Locale(localeParts[0], localeParts[1]) : new Locale(localeParts[0]);
            // valueOf needs the exact constant name: "TEXT" works, but "text" throws
            // IllegalArgumentException, which is handled below.
            whichOne = FLFeedItemContentProvider.ContentType.valueOf(contentType);
            String sectionId = findSectionId(category, loc, whichOne);
            FlipLog.log(FlipLog.Level.DEBUG, "Handle url from fliplib get section [sectionId %s]  [itemId: %s]", sectionId, itemId);
            if (sectionId != null) {
                // True is returned only after the item activity has been started with the resolved
                // section.
                context.startActivity(ActivityIntents.buildItemIntent(context, itemId, sectionId, false, "flipboard_data_lib"));
                return true;
            } else {
                FlipLog.log(FlipLog.Level.WARN, "Could not find the feed this item belongs to. The parameters are invalid or there is a configuration issue on the Flipboard servers. category: %s, locale: %s, contentType: %s, itemId: %s", category, locale, contentType, itemId);
            }
        } catch (IllegalArgumentException iae) {
            /* contentType not a valid ContentType */
            FlipLog.log(FlipLog.Level.WARN, "Can't open item, not a valid ContentType: %s or Locale: %s", contentType, locale);
        }
        return false;
    }
}
