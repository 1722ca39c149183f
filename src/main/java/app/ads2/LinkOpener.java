package app.ads2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import flipboard.model.LengthenURLResponse;
import flipboard.service.FlipboardUrlHandler;

public class LinkOpener {

    /**
     * Opens a lengthened URL result, preferring its link when an activity can handle it.
     */
    public static void openResolvedLink(Context context, LengthenURLResponse.Result result, String referringSource, Intent upIntent) {
        // result.url must be non-null; isValidResponse checks that.
        Uri intentURI = Uri.parse(result.url);
        String linkSymbolUri = result.link;
        Intent linkSymbolIntent = null;
        if (linkSymbolUri != null) {
            linkSymbolIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkSymbolUri));
        }
        // The link is preferred when some activity resolves it. Otherwise flipboard URLs go
        // through the URL handler and the rest open with ACTION_VIEW.
        if (linkSymbolIntent != null && linkSymbolIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(linkSymbolIntent);
        } else {
            if (intentURI.getScheme().equals("flipboard")) {
                FlipboardUrlHandler.handleUrl(context, intentURI, referringSource, upIntent);
            } else {
                context.startActivity(new Intent(Intent.ACTION_VIEW).setData(intentURI));
            }
        }
    }

    /**
     * Opens a layout link through Flipboard's own URL handling when it can take it, else runs {@code fallback}.
     */
    public static void open(String url, flipboard.activities.FlipboardActivity activity, flipboard.service.Section section, flipboard.model.FeedItem item,
                            String navFrom, boolean fromLayout, boolean inGroup, boolean isMagazine, boolean isBundle, boolean openSocialCard,
                            flipboard.toolbox.usage.UsageEvent.Filter filter, kotlin.jvm.functions.Function0<kotlin.Unit> fallback) {
        // The fallback runs when url is null or the handler declines it.
        if (url == null || !FlipboardUrlHandler.handleUrl(activity, Uri.parse(url), navFrom, null)) {
            fallback.invoke();
        }
    }

    /**
     * Whether {@code url} is a Flipboard web link (flipboard.com, except accounts pages, or a flip.it short link) that the app opens itself.
     */
    public static boolean canOpen(String url, boolean fromLayout, String sectionId, flipboard.model.FeedItem item,
                                  boolean inGroup, boolean isMagazine, boolean isBundle, boolean fromAd) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Only http or https URLs with a host qualify; the host is compared case-insensitively.
        if (host == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
            return false;
        }
        host = host.toLowerCase(java.util.Locale.US);
        return ((host.equals("flipboard.com") || host.endsWith(".flipboard.com")) && !host.startsWith("accounts")) || host.equals("flip.it");
    }

    /**
     * Opens a link through Flipboard's own URL handling when it can take it, else runs {@code fallback}.
     */
    public static void open(String url, Context context, flipboard.service.Section section, flipboard.model.FeedItem item,
                            String navFrom, boolean fromLayout, boolean inGroup, kotlin.jvm.functions.Function0<kotlin.Unit> fallback) {
        if (url == null || !FlipboardUrlHandler.handleUrl(context, Uri.parse(url), navFrom, null)) {
            fallback.invoke();
        }
    }

    /**
     * Check this before openResolvedLink, which parses result.url.
     */
    public static boolean isValidResponse(LengthenURLResponse response) {
        return response != null && response.success && response.result != null && response.result.url != null;
    }
}
