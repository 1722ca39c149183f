/*
 * A WebView that sets up JavaScript, DOM storage, the user agent and forced-dark settings from
 * server config and prefs. It copies each account's cookies into CookieManager during
 * construction. URLs with schemes outside allowedSchemes are handed to an external activity when
 * one can handle them. Loads are posted to the main thread when called elsewhere, and loadUrl adds
 * app, language and Referer headers. Touch handling reports the drag distance and scroll change
 * since ACTION_DOWN to a TouchMoveListener, and window visibility pauses or resumes the view.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.collection.ArrayMap;

import app.ads2.ArticleWebViewClient;
import app.ads2.CrashReporter;
import app.ads2.DebugLogger;
import app.ads2.ShareUtils;

import app.android.util.AndroidExtensionsKt;
import app.android.util.BottomSheetUtil;
import app.android.util.CommonUtils;
import app.android.util.MessageFormatter;

import flipboard.activities.FlipboardActivity;
import flipboard.model.Cookie;
import flipboard.model.ValidClickableItem;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.ServiceConfig;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import links.RefererUtil;

import okhttp3.HttpUrl;

import androidx.webkit.WebViewFeature;
import androidx.webkit.WebSettingsCompat;

import app.res3.StringRes;

public class FLWebView extends WebView {
    private static final DebugLogger log = DebugLogger.get2("FLWebView");
    /**
     * Schemes loadUrl keeps inside the view. Any other scheme, or a missing one, is first offered
     * to an external ACTION_VIEW activity.
     */
    public static final List<String> allowedSchemes = CommonUtils.listOf("javascript", "flipboard", "flipmag", "http", "https", "about", "mailto");
    public static final List<String> externalSchemes = CommonUtils.listOf("market", "android-app");
    private final FlipboardManager flipboardManager = FlipboardManager.requireInstance();
    public OverScrollListener overScrollListener;
    /**
     * When set, the Referer header is built from this item instead of from the URL being loaded.
     */
    public ValidClickableItem referrer;
    /**
     * Raw screen Y and the view's scroll Y captured on ACTION_DOWN. They are the baseline for the
     * deltas sent on ACTION_MOVE.
     */
    private float touchStartY;
    private float touchStartScrollY;
    private TouchMoveListener touchListener;
    private ArticleWebViewClient webViewClient;


    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        setWebChromeClient(new FLWebChromeClient());
        WebSettings settings = this.getSettings();
        // JavaScript is enabled only when server config allows it. Otherwise the WebView default
        // stays.
        if (ServiceConfig.getInstance().getEnableWebViewJavascript()) {
            settings.setJavaScriptEnabled(true);
        }
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(ShareUtils.buildUserAgent(settings.getUserAgentString()));
        settings.setNeedInitialFocus(false);

        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
            // The force-dark mode is chosen by whether the app context is currently in a dark
            // theme, and only when the installed WebView supports the feature.
            WebSettingsCompat.setForceDark(settings,
                    AndroidExtensionsKt.isInDarkTheme(getContext()) ? 2 : 0);
        }

        // A server flag or a user pref can allow forced darkening on all pages. When neither is
        // set, the darkening strategy is restricted on WebViews that support choosing one.
        boolean forAllWebPagesEnabled = ServiceConfig.getInstance().getAllowWebViewDarkModeForAllWebPages() ||
                FlipboardManager.requireInstance().getPrefs().getBoolean("pref_key_allow_web_view_force_dark_mode", false);
        if (!forAllWebPagesEnabled && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
            WebSettingsCompat.setForceDarkStrategy(settings, 1);
        }

        log.debug("init webview with user-agent: %s", settings.getUserAgentString());
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookies are accepted for this view only.
            cookieManager.setAcceptThirdPartyCookies(this, true);

            // add all cookies to the webview
            for (Account account : flipboardManager.getCurrentUser().accounts.values()) {
                // Accounts with no cookie list are skipped. Each cookie is set as "name=value" for
                // its own domain, and the store is flushed once per account that has cookies.
                List<Cookie> cookies = account.getCookies();
                if (cookies != null) {
                    for (Cookie cookie : cookies) {
                        String cookieString = MessageFormatter.format("%s=%s", cookie.getName(), cookie.getValue());
                        cookieManager.setCookie(cookie.getDomain(), cookieString);
                    }
                    cookieManager.flush();
                }
            }
        } catch (Exception e) {
            // Any failure while copying cookies reports the error, shows a toast and finishes the
            // host activity. It returns before the download listener is set. The context must be a
            // FlipboardActivity for these casts.
            DebugLogger.mainLogger.errorThrowable(e);
            CrashReporter.recordException(e, "Error with init");
            CustomToast.postMessage((FlipboardActivity) getContext(), getContext().getResources().getString(StringRes.webViewError));
            ((FlipboardActivity) getContext()).finish();
            return;
        }

        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                // A download is offered to an external viewer for its URL. When no activity can
                // handle it, nothing happens.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                if (BottomSheetUtil.canHandleIntent(getContext(), i)) {
                    getContext().startActivity(i);
                }
            }
        });
    }

    private void loadDataInternal(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl, boolean internal) {
        // Off the main thread the call is reposted through the public loadDataWithBaseURL, which
        // routes back here on the main thread.
        if (!flipboardManager.isOnMainThread()) {
            flipboardManager.runOnMain(new Runnable() {
                @Override
                public void run() {
                    loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
                }
            });
            return;
        }
        try {
            // A NullPointerException thrown by the WebView during the load is logged and reported,
            // and a toast is shown instead of crashing.
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        } catch (NullPointerException e) {
            DebugLogger.mainLogger.errorThrowable(e);
            CrashReporter.recordException(e, "Error with loadDataWithBaseURL");
            CustomToast.postMessage((FlipboardActivity) getContext(), getContext().getResources().getString(StringRes.webViewError));
        }
    }

    public ArticleWebViewClient getFlWebViewClient() {
        return webViewClient;
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        loadDataInternal(baseUrl, data, mimeType, encoding, historyUrl, false);
    }

    @Override
    public void loadUrl(final String url) {
        Uri uri = Uri.parse(url);
        if (!allowedSchemes.contains(uri.getScheme())) {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            if (BottomSheetUtil.canHandleIntent(getContext(), i)) {
                getContext().startActivity(i);
                return;
            }
        }
        // The reposted call repeats the scheme check before loading on the main thread.
        if (!flipboardManager.isOnMainThread()) {
            flipboardManager.runOnMain(new Runnable() {
                @Override
                public void run() {
                    loadUrl(url);
                }
            });
            return;
        }
        Map<String, String> additionalHeaders = new ArrayMap<>();
        // The app header joins the device description, device info and OS version with hyphens.
        // Accept-Language uses Locale.toString, for example "en_US".
        additionalHeaders.put("X-Flipboard-App", MessageFormatter.format("%s-%s-%s",
                FlipboardManager.requireInstance().getDeviceDescription(), FlipboardManager.requireInstance().getDeviceInfo(), FlipboardManager.requireInstance().getOsVersion()));
        additionalHeaders.put("Accept-Language", Locale.getDefault().toString());

        HttpUrl parsedFlUrl = HttpUrl.parse(url);
        // HttpUrl.parse returns null for non-http(s) URLs such as "about:blank", so those always
        // need a user gesture to play media. Otherwise autoplay is allowed only for hosts in the
        // configured domain list.
        getSettings().setMediaPlaybackRequiresUserGesture(parsedFlUrl == null || !ServiceConfig.getInstance().getDomainsToAllowAutoPlayInWebView().contains(parsedFlUrl.host()));

        try {
            // The Referer is computed inside the try, so a NullPointerException from RefererUtil
            // is caught along with one from the load.
            additionalHeaders.put("Referer", this.referrer != null ? RefererUtil.fromItem(this.referrer) : RefererUtil.fromUrl(url));
            super.loadUrl(url, additionalHeaders);
        } catch (NullPointerException e) {
            log.errorThrowable(e);
            CrashReporter.recordException(e, "Error with loadUrl");
            CustomToast.postMessage((FlipboardActivity) getContext(), getContext().getResources().getString(StringRes.webViewError));
        }
        // Runs after a successful load and after a caught failure, but not after an external
        // hand-off or a repost to the main thread.
        requestFocus();
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // The listener receives the new scroll position after the WebView has applied it.
        if (overScrollListener != null) {
            overScrollListener.onScrollChanged(scrollX, scrollY, clampedX, clampedY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // only the first pointer is tracked
        if (event.getActionIndex() == 0) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    this.touchStartY = event.getRawY();
                    this.touchStartScrollY = getScrollY();
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (this.touchListener != null && this.touchStartY >= 0) {
                        this.touchListener.onTouchMove(this, event, event.getRawY() - this.touchStartY, getScrollY() - this.touchStartScrollY);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Both baselines go back to 0 on release. Moves that arrive before the next
                    // ACTION_DOWN measure from 0.
                    this.touchStartY = 0.0f;
                    this.touchStartScrollY = 0.0f;
                    break;
            }
        }

        try {
            // A NullPointerException from the WebView's own touch handling is logged, and the
            // event counts as consumed.
            return super.onTouchEvent(event);

        } catch (NullPointerException e) {
            DebugLogger.mainLogger.errorThrowable(e);
            return true;
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // GONE pauses the WebView and VISIBLE resumes it. INVISIBLE leaves it in its current
        // state.
        if (visibility == GONE) {
            this.onPause();
            FLWebView.log.debug("visibility GONE, pausing FLWebView");
        } else if (visibility == VISIBLE) {
            this.onResume();
            FLWebView.log.debug("visibility VISIBILE, resuming FLWebView");
        }
    }

    public void setFlWebViewClient(ArticleWebViewClient webViewClient) {
        // Use this instead of setWebViewClient, because only this method also stores the client
        // returned by getFlWebViewClient.
        super.setWebViewClient(webViewClient);
        this.webViewClient = webViewClient;
    }

    public void setTouchListener(TouchMoveListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void stopLoading() {
        // The UI-thread check runs before the WebView stops loading.
        ShareUtils.checkUiThread("FLWebView:stopLoading");
        super.stopLoading();
    }

    public interface TouchMoveListener {
        void onTouchMove(FLWebView view, MotionEvent event, float totalMoveY, float totalBrowserScroll);
    }

    public interface OverScrollListener {
        void onScrollChanged(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
    }
}
