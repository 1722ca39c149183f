/*
 * Runs the WebView that shows one feed item's article. It serves resource requests from the local
 * image and download caches when the device is offline or config allows it, and sends clicked
 * links to in-app handlers, email, the video player, intents or other apps. It also times page
 * loads. The lifecycle callbacks and markPaused/markResumed share the timing fields pageStartTime,
 * pauseStart and totalLoadTime, and report through Listener. The firstPage flag decides when
 * onBackStackSize and onExternalNavigated fire. For debug users it logs Crashlytics breadcrumbs
 * and skips cache interception.
 */
package app.ads2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.android.util.BottomSheetUtil;
import app.res3.StringRes;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.CustomToast;
import flipboard.gui.FLWebView;
import flipboard.model.FeedItem;
import flipboard.service.ActivityUtil;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.ServiceConfig;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;

import json.JsonUtil;

/**
 * WebViewClient that can deal with most of the special URL scenarios we can encounter in the reader.
 */
public class ArticleWebViewClient extends WebViewClient {

    /**
     * Sign-out, toasts and the intent paths cast this to FlipboardActivity, so those paths need an
     * activity context.
     */
    protected Context context;
    public static final DebugLogger log = DebugLogger.get2("FLWebViewClient");

    private static final Pattern youtubeOrVimeoPattern = Pattern.compile("(.*youtube.com/watch\\?v=.*)|(.*vimeo.com/.*\\d+)");
    /**
     * Only the last path segment is tested, with matches(). The unescaped dot matches any
     * character, so "flipmag-core.js" matches.
     */
    private static final Pattern flipmagScriptPattern = Pattern.compile("flipmag-.*.js");

    private String sectionId;
    private final FeedItem item;
    /**
     * This field and allowImageSharing are read from ServiceConfig once in the constructor, so
     * later config changes do not reach an existing client.
     */
    private final boolean allowPreloaded;
    private final boolean allowImageSharing;
    /**
     * Must be set through setListener before any page other than the item's own starts or
     * finishes, because the callbacks call it directly.
     */
    private Listener listener;

    /** Whether we have loaded the first page. Subsequent loads will be considered to go outside of the app. */
    private boolean firstPage = true;

    /**
     * The public constructor always passes true. It gates the blank-page toast for main-frame
     * errors and the toast shown when no email app exists.
     */
    private boolean showErrors;
    /**
     * -1 means no timing is running. onPageFinished sets it when a page other than the item's own
     * finishes again, markResumed shifts it forward by the pause, and it is reset to -1 once a
     * time is recorded.
     */
    private long pageStartTime = -1;
    private long totalLoadTime = 0L;
    /**
     * -1 means not paused. markResumed consumes it and resets it.
     */
    private long pauseStart = -1L;

    /**
     * True when the current user's uid is in the configured debug users. It turns on breadcrumbs
     * and also turns off the local-cache path in shouldInterceptRequest.
     */
    private final boolean debugLogging;

    public ArticleWebViewClient(Context context, String sectionId, FeedItem item) {
        this(context, sectionId, item, true);
    }

    private ArticleWebViewClient(Context context, String sectionId, FeedItem item, boolean showErrors) {
        // Needs a logged-in current user when the client is constructed.
        debugLogging = ServiceConfig.current().getDebugUsers().contains(FlipboardManager.requireInstance().getCurrentUser().uid);
        this.context = context;
        this.showErrors = showErrors;
        this.sectionId = sectionId;
        this.item = item;
        allowPreloaded = ServiceConfig.current().getAllowUsingPreloadedArticleContent();
        allowImageSharing = ServiceConfig.current().getAllowSharingImageData();
        if (debugLogging) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - constructor - item: %s", JsonUtil.toJson(item)));
        }
    }

    /**
     * Null in gives null out, and URLs without a flipmag script segment come back unchanged.
     * Online, a matching URL is stored as the latest one. Offline, the stored URL is used instead,
     * so the cached copy of the latest script is served. If the stored string fails to parse, the
     * result is null and the caller skips the cache.
     */
    private static HttpUrl resolveFlipmagUrl(HttpUrl result) {
        if (result != null) {
            List<String> segments = result.pathSegments();
            if (segments != null && segments.size() > 0) {
                String lastSegment = segments.get(segments.size() - 1);
                if (flipmagScriptPattern.matcher(lastSegment).matches()) {
                    if (FlipboardManager.requireInstance().getNetworkManager().isConnected()) {
                        FlipboardManager.requireInstance().getPrefs().edit().putString("latest_flipmag_url", result.toString()).apply();
                    } else {
                        // The request URL is the default, so with nothing stored yet the URL stays
                        // as it is.
                        result = HttpUrl.parse(FlipboardManager.requireInstance().getPrefs().getString("latest_flipmag_url", result.toString()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Reads the charset parameter of the Content-Type, for example "utf-8" from "text/html;
     * charset=utf-8". It returns null when the type or the charset is missing.
     */
    private static String getCharsetName(MediaType contentType) {
        if (contentType != null) {
            Charset charset = contentType.charset();
            if (charset != null) {
                return charset.name();
            }
        }
        return null;
    }

    /**
     * Strips the parameters, so "text/html; charset=utf-8" gives "text/html". A null MediaType
     * gives null, which loadCachedResponse treats as a cache miss.
     */
    private static String getMimeType(MediaType contentType) {
        if (contentType != null) {
            String maintype = contentType.type();
            String subtype = contentType.subtype();
            if (maintype != null && subtype != null) {
                return maintype + "/" + subtype;
            } else {
                return maintype;
            }
        }
        return null;
    }

    /**
     * Gives the navigation source for FlipboardUrlHandler: the "from" query parameter when it is
     * non-empty, otherwise "articleDetailView".
     */
    private static String getFromParam(Uri uri) {
        if (uri != null) {
            String from = uri.getQueryParameter("from");
            if (!TextUtils.isEmpty(from)) {
                return from;
            }
        }
        return "articleDetailView";
    }

    /**
     * A page counts as external when the WebView's original URL matches neither the item's source
     * URL nor its AMP URL. With no original URL or no item this is false, so the article itself
     * never counts.
     */
    private boolean isExternalPage(WebView webView) {
        String originalUrl = webView.getOriginalUrl();
        return originalUrl != null && item != null && !originalUrl.equals(item.getSourceURL()) && !originalUrl.equals(item.getSourceAMPURL());
    }

    /**
     * Only the end of the encoded path is checked, so the query is ignored and case matters.
     * "/photo.png?w=1" matches, "/photo.JPG" does not, and any path ending in those letters
     * matches even without a dot.
     */
    private static boolean isImageUrl(HttpUrl url) {
        String file = url.encodedPath();
        return file.endsWith("jpg") || file.endsWith("jpeg") || file.endsWith("png") || file.endsWith("gif");
    }

    /**
     * Returns a response built from cached bytes, or null so the caller falls back to the network.
     * Image-looking URLs are read through ImageManager and everything else through DownloadCache.
     */
    private WebResourceResponse loadCachedResponse(HttpUrl url) {
        Pair responsePair;
        if (isImageUrl(url)) {
            // Images go through the image loader, everything else through the download cache.
            responsePair = ImageManager.with(context).load(url.toString()).loadBytes();
        } else {
            responsePair = DownloadCache.fetchWithResponse(url.toString());
        }

        byte[] data = null;
        String mimetype = null;
        String encoding = null;
        if (responsePair != null) {
            data = (byte[]) responsePair.first;
            mimetype = getMimeType((MediaType) responsePair.second);
            encoding = getCharsetName((MediaType) responsePair.second);
        }

        // Missing, untyped or empty data counts as a miss.
        if (data != null && mimetype != null && data.length > 0) {
            AtomicInteger numCounter;
            AtomicLong sizeCounter;
            // Each hit counts toward exactly one bucket. The bucket comes from the cached MIME
            // type, not the URL: images first, then flipmag items, then other.
            if (mimetype.startsWith("image")) {
                numCounter = ActivityUtil.imageRequestCount;
                sizeCounter = ActivityUtil.imageBytes;
            } else if (item != null && item.isFlipmagItem()) {
                numCounter = ActivityUtil.flipmagRequestCount;
                sizeCounter = ActivityUtil.flipmagBytes;
            } else {
                numCounter = ActivityUtil.otherRequestCount;
                sizeCounter = ActivityUtil.otherBytes;
            }
            numCounter.incrementAndGet();
            sizeCounter.addAndGet(data.length);

            return new WebResourceResponse(mimetype, encoding, new ByteArrayInputStream(data));
        }
        return null;
    }

    /**
     * Sum of all recorded page times, with paused intervals excluded.
     */
    public long getTotalLoadTime() {
        return totalLoadTime;
    }

    /**
     * A second call before markResumed overwrites the start, so only the last pause is measured.
     */
    public void markPaused() {
        pauseStart = System.currentTimeMillis();
    }

    /**
     * Moves the start forward by the pause length so the pause is not counted. For example, a
     * start at 1000, a pause from 5000 to 8000 and a finish at 9000 give a start of 4000 and a
     * recorded 5000 ms. Without an earlier markPaused this does nothing.
     */
    public void markResumed() {
        if (pauseStart >= 0) {
            long pauseTime = System.currentTimeMillis() - pauseStart;
            log.debug("Site was paused for: %s ms", pauseTime);

            if (pageStartTime > -1) {
                pageStartTime += pauseTime;
            }
            pauseStart = -1L;
        }
    }

    /**
     * url has the "flipboard:" prefix already removed. The sign-out command logs out and restarts
     * the app; anything else goes to FlipboardUrlHandler with the source from getFromParam.
     * shouldOverrideUrlLoading ignores the result.
     */
    protected boolean handleFlipboardUrl(String url, Uri uri, WebView webView) throws UnsupportedEncodingException {
        if ("request-app-sign-out".equals(url)) {
            FlipboardManager.requireInstance().logoutAndRestart((FlipboardActivity) context);
            return true;
        } else {
            return FlipboardUrlHandler.handleUrl(context, uri, getFromParam(uri), null);
        }
    }

    /**
     * The base version ignores flipmag: links and returns false. Subclasses override it to handle
     * them.
     */
    protected boolean handleFlipmagUrl(String url, Uri uri, WebView webView) throws UnsupportedEncodingException {
        return false;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onPageRevisited();

        void onPageLoadAborted();

        void onPageLoadStarted();

        void onPageTimeRecorded(long timeMillis);
    }

    /**
     * Hook that does nothing here. It is called only while firstPage is still true and a link was
     * handed to something outside this WebView.
     */
    public void onExternalNavigated() {
    }

    /**
     * Hook that does nothing here. It receives the WebView history size after each finished load
     * while firstPage is true.
     */
    public void onBackStackSize(int operations) {
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // Every subresource is reported to the network manager, the same as page starts.
        FlipboardManager.requireInstance().getNetworkManager().trackRequest(url);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // Records a time only when timing is running, an item exists and progress is 100. A
        // partial finish leaves the start in place for the next finish.
        if (pageStartTime > -1 && item != null && webView.getProgress() == 100) {
            // If this is still a valid page start (hasn't been aborted), record the time.
            long pageTime = System.currentTimeMillis() - pageStartTime;
            totalLoadTime += pageTime;
            listener.onPageTimeRecorded(pageTime);
            pageStartTime = -1;
        }
        // While firstPage holds, only the back-stack size is reported. After that, each finished
        // load of an external page restarts the timer and tells the listener the page was
        // revisited.
        if (firstPage) {
            WebBackForwardList webBackForwardList = webView.copyBackForwardList();
            if (webBackForwardList != null) {
                onBackStackSize(webBackForwardList.getSize());
            }
        } else if (isExternalPage(webView) && webView.getProgress() == 100) {
            listener.onPageRevisited();
            pageStartTime = System.currentTimeMillis();
        }
        HttpUrl parsedUrl = HttpUrl.parse(url);
        // The &= can only turn the flag off. It stays true only while each finished URL is on the
        // redirect domain tested here and carries a deep_link or redirect parameter. The first
        // other finished page clears it for good.
        firstPage &= parsedUrl != null
                && "adjust.com".equals(parsedUrl.topPrivateDomain())
                && (parsedUrl.queryParameterNames().contains("deep_link") || parsedUrl.queryParameterNames().contains("redirect"));
        if (debugLogging) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - onPageFinished - Url: %s", url));
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        FlipboardManager.requireInstance().getNetworkManager().trackRequest(url);
        // Load starts are reported only for pages other than the item's own.
        if (isExternalPage(view)) {
            listener.onPageLoadStarted();
        }
        if (debugLogging) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - onPageStarted - Url: %s", url));
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        int errorCode = error.getErrorCode();
        String description = error.getDescription().toString();
        String failingUrl = request.getUrl().toString();
        log.debug("Error code: %d - %s - %s", errorCode, description, failingUrl);
        if (debugLogging) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient onReceivedError: %d Description: %s", errorCode, description));
        }
        // Reacts only when the failing URL is the page currently shown, so failed subresources are
        // just logged. The blank page replaces the browser's error page, and the toast text
        // depends on whether any network is available.
        if (showErrors && failingUrl.equals(view.getUrl())) {
            view.loadUrl("about:blank");
            if (!FlipboardManager.requireInstance().getNetworkManager().isNetworkAvailable()) {
                CustomToast.postMessage((FlipboardActivity) context, context.getResources().getString(StringRes.page_load_error_no_network));
            } else {
                CustomToast.postMessage((FlipboardActivity) context, context.getResources().getString(StringRes.page_load_error));
            }
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Only adds a breadcrumb; the inherited handling decides the outcome.
        super.onReceivedHttpError(view, request, errorResponse);
        if (debugLogging) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient onReceivedHttpError: %s", errorResponse.getReasonPhrase()));
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The inherited handler decides whether the page continues; this only records the error
        // for debug users.
        super.onReceivedSslError(view, handler, error);
        if (debugLogging) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient onReceivedSslError: %s", error.toString()));
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

        String originalUrlString = request.getUrl().toString();

        HttpUrl resultUrl = null;
        try {
            // HttpUrl.parse returns null for anything that is not http or https, such as data:
            // URLs, so those always skip the cache. A throw is reported and the code carries on
            // with null.
            resultUrl = HttpUrl.parse(originalUrlString);
        } catch (Throwable e) {
            CrashReporter.recordException(e, null);
        }

        boolean offline = !FlipboardManager.requireInstance().getNetworkManager().isConnected();
        boolean allowInterceptShareImage = allowImageSharing && resultUrl != null && isImageUrl(resultUrl);
        // The cache is tried when offline, when preloaded content is allowed, or for an image URL
        // while image sharing is allowed, and never for debug users.
        boolean allowLocalFile = offline || allowPreloaded || allowInterceptShareImage;
        WebResourceResponse resourceResponse = null;
        if (!debugLogging && allowLocalFile) {
            // Serve the resource from the local caches when allowed.
            try {
                // Swaps in the latest known flipmag script before the lookup. Any error in the
                // lookup is reported and treated as a miss.
                HttpUrl result = resolveFlipmagUrl(resultUrl);
                if (result != null) {
                    resourceResponse = loadCachedResponse(result);
                }
            } catch (Throwable e) {
                CrashReporter.recordException(e, null);
            }

        }
        if (resourceResponse == null) {
            // A miss falls back to the inherited string overload, so the WebView loads the
            // resource itself.
            resourceResponse = super.shouldInterceptRequest(view, originalUrlString);
        }
        return resourceResponse;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        if (url.startsWith("file://")) {
            return true;
        }
        // LinkOpener.canOpen accepts only http(s) links to the hosts it lists. Only url is used by
        // it; the other arguments are ignored.
        boolean isFlipboardLink = LinkOpener.canOpen(url, false, sectionId, item, false, false, false, false);
        if (isFlipboardLink) {
            // If FlipboardUrlHandler cannot take the link, the fallback loads it in this same
            // WebView.
            LinkOpener.open(url, context, null, item, "", false, false,
                    new kotlin.jvm.functions.Function0<kotlin.Unit>() {
                        @Override
                        public kotlin.Unit invoke() {
                            view.loadUrl(url);
                            return null;
                        }
                    });
            return true;
        }

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        boolean open = false;
        if (FLWebView.allowedSchemes.contains(scheme)) {
            if (url.startsWith("flipmag:")) {
                // Tells the page's JavaScript bridge it is ready before handing the prefixed
                // command to the handler.
                BottomSheetUtil.evaluateJavascript(view, "FLBridge.setReady(true);");
                try {
                    handleFlipmagUrl(url.substring("flipmag:".length()), uri, view);
                } catch (UnsupportedEncodingException e) {
                    DebugLogger.mainLogger.errorThrowable(e);
                }
                return true;
            } else if (url.startsWith("flipboard:")) {
                BottomSheetUtil.evaluateJavascript(view, "FLBridge.setReady(true);");
                try {
                    handleFlipboardUrl(url.substring("flipboard:".length()), uri, view);
                } catch (UnsupportedEncodingException e) {
                    DebugLogger.mainLogger.errorThrowable(e);
                }
                return true;
            } else if (url.startsWith("mailto:")) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("text/html");
                intent.setData(Uri.parse(url));
                // The email app starts only if some activity resolves the intent; otherwise a
                // toast shows when showErrors is set.
                if (BottomSheetUtil.canHandleIntent(context, intent)) {
                    context.startActivity(intent);
                } else if (showErrors) {
                    CustomToast.postMessage((FlipboardActivity) context, context.getString(StringRes.no_email_app_error));
                }
                return true;
            } else if (FlipboardUrlHandler.handleUrl(context, uri, "detail", null)) {
                return true;
            } else if (youtubeOrVimeoPattern.matcher(url).find()) {
                // The item may be null, in which case the player starts without section and item
                // ids.
                String itemSectionId = item != null ? item.getSectionID() : null;
                String itemId = item != null ? item.getIdString() : null;
                VideoActivityLauncher.launch(context, itemSectionId, null, itemId, null, url, "detail", false, false, null, null);
                return true;
            } else {
                // Builds an intent for another app, excluding the configured blacklist. A null
                // intent falls through to return false, so the WebView loads the page itself.
                Intent intent = BottomSheetUtil.createAppIntent(context, url, FlipboardManager.requireInstance().getResources2().getString(StringRes.app_chooser_title), ServiceConfig.current().getWebViewAppIntentBlacklist());
                if (intent != null) {
                    try {
                        context.startActivity(intent);
                        if (firstPage) {
                            onExternalNavigated();
                        }
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If the app cannot be started, returning false lets the WebView load the
                        // URL instead.
                        return false;
                    }
                }
            }
            return false;
        } else if ("intent".equals(scheme)) {
            Intent intent;
            try {
                // Clearing the component and selector and adding BROWSABLE means the parsed intent
                // can only reach activities that accept browsable links, not a component the page
                // names.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                if (BottomSheetUtil.canHandleIntent(context, intent)) {
                    context.startActivity(intent);
                    open = true;
                } else {
                    // The fallback loads in this WebView only if it is http or https. A fallback
                    // with another scheme does nothing and leaves open false.
                    String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                    if (fallbackUrl != null) {
                        String fallbackScheme = Uri.parse(fallbackUrl).getScheme();
                        if ("http".equalsIgnoreCase(fallbackScheme) || "https".equalsIgnoreCase(fallbackScheme)) {
                            view.loadUrl(fallbackUrl);
                        }
                    } else {
                        // With no handler and no fallback the link is still treated as handled, so
                        // onExternalNavigated can fire.
                        open = true;
                    }
                }
            } catch (URISyntaxException e) {
                // An unparsable intent: URI shows an error toast and counts as opened.
                DebugLogger.mainLogger.errorThrowable(e);
                CustomToast.postMessage((FlipboardActivity) context, context.getString(StringRes.invalid_link_error));
                open = true;
            }
        } else if (FLWebView.externalSchemes.contains(scheme)) {
            BottomSheetUtil.openUri(context, uri);
            open = true;
        }
        // onExternalNavigated fires only while the first page has not yet been left.
        if (open && firstPage) {
            onExternalNavigated();
        }
        return true;
    }
}
