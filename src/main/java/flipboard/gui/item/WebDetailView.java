/*
 * Hosts an article's web page inside a frame layout, with a progress bar or tablet loading
 * overlay, back navigation through the page history, and an optional reader view. After the first
 * page finishes, a bundled script extracts the page into a reader document. When that succeeds,
 * the toolbar is linked back to this view so it can open the reader bottom sheet. For debug users,
 * a repeating check watches load progress and clears the cache and reloads once if progress
 * stalls. Setup order matters: the layout is inflated, the toolbar is found, the scripts are read
 * and the web view is configured before any URL loads.
 */
package flipboard.gui.item;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.ads2.ArticleWebViewClient;
import app.ads2.DebugLogger;
import app.ads2.ReaderEduHelper;
import app.ads2.ShareUtils;

import res.R;

import okio.Okio;

import flipboard.activities.DetailActivity;
import flipboard.gui.FLWebChromeClient;
import flipboard.gui.FLWebView;
import flipboard.gui.PopoverWindow;
import flipboard.gui.ReaderBottomSheetFragment;
import flipboard.gui.ReaderWebViewClient;
import flipboard.gui.SocialBarTablet;
import flipboard.gui.UrlEvent;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.model.ReaderDocument;
import flipboard.model.ValidClickableItem;
import flipboard.model.ValidItem;
import flipboard.model.ValidItemConverterKt;
import flipboard.service.FlipboardManager;
import flipboard.service.GlobalPrefs;
import flipboard.service.ServiceConfig;

import rx.BindTransformers;
import rx.ObserverAdapter;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import json.JsonUtil;

import kotlin.Unit;

public class WebDetailView extends FrameLayout {
    private static final DebugLogger log = DebugLogger.create("webdetailview");

    /**
     * Read once when the class loads, so the phone or tablet layout choice is fixed for the whole
     * process.
     */
    private static final boolean useTabletLayout = FlipboardManager.requireInstance().isTabletDevice();
    private final FeedItem feedItem;
    private FLWebView webView;
    final FlipboardManager flipboard = FlipboardManager.requireInstance();
    private DetailActivity activity;
    private ArticleWebViewClient.Listener listener;
    private long lastBackPressTime;
    private View loadingOverlay;
    private FLToolbar toolbar;
    /**
     * Overwritten by the web client's back-stack callback. handleBack compares it with the history
     * size to detect a step back to the first page.
     */
    private int historyOffset = 1;
    /**
     * Ensures the extraction script runs at most once per view, although onPageFinished fires for
     * every page and redirect.
     */
    private boolean readabilityInjected = false;
    private String readabilityScript;
    private boolean readerModeEnabled = ReaderEduHelper.isReaderAvailable();
    /**
     * Evaluated at construction and needs a current user. It gates the whole cache-clear polling
     * loop.
     */
    private final boolean isDebugUser = ServiceConfig.get().getDebugUsers().contains(FlipboardManager.requireInstance().getCurrentUser().uid);

    private ReaderDocument readerDocument;
    private PopoverWindow readerPopup;
    private String readerHtml;
    private ReaderBottomSheetFragment readerFragment;
    private int lastProgress = 0;
    private Handler handler = new Handler();
    private boolean cacheCleared = false;
    /**
     * Polls load progress for debug users. A small positive gain since the last check counts as a
     * stall; for example, lastProgress 0, progress 10 and a limit of 15 give 10 ≤ 15, so the cache
     * is cleared. A larger gain, such as 40, stores 40 and schedules another check. A gain of zero
     * or less ends polling without clearing.
     */
    private Runnable clearCacheRunnable = new Runnable() {
        @Override
        public void run() {
            if (progressBar == null) {
                return;
            }
            int currentProgress = progressBar.getProgress();
            int progressDifference = currentProgress - lastProgress;

            // Check if we should clear cache based on the progression difference between last check and current one
            if (!cacheCleared && isDebugUser && progressDifference > 0) {
                if (progressDifference <= ServiceConfig.get().getWebViewClearCacheProgressLimit()) {
                    // Clear cache and reload page
                    webView.clearCache(true);
                    webView.loadUrl("about:blank");
                    webView.loadUrl(currentUrl);

                    // Limits the clear-and-reload to a single attempt per view, however many later
                    // checks run.
                    cacheCleared = true;

                    // Track that we cleared the cache and refetched the page
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("WebDetailView: Attempted to clear webview cache and reload");
                } else {
                    // Otherwise update lastProgress and run next check
                    lastProgress = progressBar.getProgress();
                    handler.postDelayed(clearCacheRunnable, ServiceConfig.get().getWebViewClearCacheTimeout());
                }
            }
        }
    };

    private String currentUrl;

    /**
     * Chooses the AMP URL when the item is AMP. Status items and items without a URL never set up
     * the web view, so webView stays null.
     */
    public WebDetailView(DetailActivity activity, FeedItem feedItem, ArticleWebViewClient.Listener listener) {
        super(activity);
        this.feedItem = feedItem;
        this.activity = activity;
        this.listener = listener;
        int layoutId = getLayoutId();
        View.inflate(getContext(), layoutId, this);
        DetailActivity.configureToolbar(this, feedItem, activity);
        initToolbar();
        final String url;
        if (feedItem.isAMP()) {
            url = feedItem.getSourceAMPURL();
        } else {
            url = feedItem.getSourceURL();
        }

        if (!feedItem.isStatus()) {
            if (url != null) {
                // Scripts are read before the web view is configured and loaded, so
                // readabilityScript is ready by the first onPageFinished.
                loadReadabilityScripts(activity.getAssets());
                setupWebView();
                loadUrl(url);
            }
        }
    }

    private void loadUrl(String url) {
        log.debug("load url in webdetailView %s", url);
        // Recorded so the cache-clear reload and getCurrentUrl refer to the last requested URL
        // until a page finish replaces it.
        this.currentUrl = url;

        webView.loadUrl(url);
    }

    /**
     * On tablets the toolbar is not in this layout directly; it belongs to the social bar.
     */
    private void initToolbar() {
        if (!useTabletLayout) {
            toolbar = findViewById(R.id.toolbar);
        } else {
            SocialBarTablet socialBarTablet = findViewById(R.id.social_bar);
            toolbar = socialBarTablet.toolbar;
        }
    }

    private void setupWebView() {
        Activity activityContext = (Activity) getContext();
        String navFrom;
        // The report section's id is passed as the navigation source to both the chrome client and
        // the web client.
        if (activity.getReportSection() != null) {
            navFrom = activity.getReportSection().getSectionId();
        } else {
            navFrom = null;
        }

        webView = findViewById(R.id.web_detail_view_webview);
        final WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportMultipleWindows(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        loadingOverlay = findViewById(R.id.web_detail_view_loading_indicator);

        // Assigned here, so progressBar stays null for a view that never calls setupWebView. The
        // chrome client is installed only when the layout has a progress bar.
        progressBar = findViewById(R.id.web_detail_view_progress_bar);
        if (progressBar != null) {
            webView.setWebChromeClient(new FLWebChromeClient(navFrom, feedItem) {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // A finished load maps to 0, so the bar animates back to empty instead of
                    // staying full. Every other value is animated linearly over 200 ms from the
                    // bar's current position.
                    if (progress == 100) {
                        progress = 0;
                    }

                    ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progress);
                    animation.setDuration(200);
                    animation.setInterpolator(new LinearInterpolator());
                    animation.start();
                }
            });
        }

        ArticleWebViewClient webViewClient = new ArticleWebViewClient(activityContext, navFrom, feedItem) {
            @Override
            public void onBackStackSize(int size) {
                // Stores the history size the client reports, used later by handleBack.
                historyOffset = size;
            }

            @Override
            public void onExternalNavigated() {
                activityContext.finish();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                ArticleWebViewClient.log.debug("load resource %s", url);
                super.onLoadResource(view, url);
            }

            /**
             * For reader mode
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                ArticleWebViewClient.log.debug("page finished %s", url);
                // Replaces the requested URL with the one that actually finished, which is the URL
                // the debug reload will use.
                currentUrl = url;
                super.onPageFinished(view, url);
                hideLoadingIndicator();
                // Called on every page finish, but injectReadability's flag stops every call after
                // the first.
                injectReadability(view);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ArticleWebViewClient.log.debug("page started %s", url);
                super.onPageStarted(view, url, favicon);
                // Runs on the web client's callback thread, which showLoadingIndicator requires to
                // be the UI thread.
                showLoadingIndicator();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                ArticleWebViewClient.log.debug("page error %s - %s - %s", errorCode, description, failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                hideLoadingIndicator();
            }
        };

        if (listener != null) {
            webViewClient.setListener(listener);
        }

        webView.setFlWebViewClient(webViewClient);
        if (feedItem != null) {
            // The referrer is attached only when the item converts to a clickable item.
            ValidItem<FeedItem> item = ValidItemConverterKt.toValidItem(feedItem, false);
            if (item instanceof ValidClickableItem) {
                webView.referrer = (ValidClickableItem) item;
            }
        }

    }

    /**
     * Reads three bundled assets as UTF-8 text. If any open or read throws, the failure is only
     * logged, and readabilityScript or readerHtml may stay null.
     */
    private void loadReadabilityScripts(AssetManager assets) {
        try {
            InputStream readabilityInputStream = assets.open("Readability.js");
            InputStream readerExtractInputStream = assets.open("reader-extract.js");
            InputStream readerHtmlInputStream = assets.open("reader.html");
            String readabilityStr = Okio.buffer(Okio.source(readabilityInputStream)).readByteString().string(StandardCharsets.UTF_8);
            String readerExtractStr = Okio.buffer(Okio.source(readerExtractInputStream)).readByteString().string(StandardCharsets.UTF_8);
            String readerHtml = Okio.buffer(Okio.source(readerHtmlInputStream)).readByteString().string(StandardCharsets.UTF_8);
            // Joined with a newline so both scripts run in one evaluation. The callback receives
            // the JSON-encoded value of the last expression evaluated.
            readabilityScript = readabilityStr + "\n" + readerExtractStr;
            this.readerHtml = readerHtml;
        } catch (IOException e) {
            log.debug("Can't open readability related files");
        }
    }

    private void injectReadability(WebView view) {
        // The flag is set before the asynchronous evaluation, so a second page finish cannot
        // inject again while the first result is pending.
        if (view != null && feedItem != null && readerModeEnabled && !readabilityInjected) {
            readabilityInjected = true;
            view.evaluateJavascript(readabilityScript, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    try {
                        // Malformed JSON leaves readerDocument as it was. The toolbar is linked
                        // only when the payload contains a document.
                        readerDocument = JsonUtil.fromJson(s, ReaderDocument.class);
                        if (hasReaderDocument()) {
                            toolbar.attachWebDetailView(WebDetailView.this);
                            if (ReaderEduHelper.isReaderEduPending()) {
                                // The first-time hint is shown only while reader education is
                                // still pending.
                                scheduleReaderModeHint();
                            }
                        }
                    } catch (JsonSyntaxException e) {
                        log.debug("Error parsing the reader json to ReaderDocument class");
                    }
                }
            });
        }
    }

    private int getLayoutId() {
        return useTabletLayout ? R.layout.web_detail_view_tablet : R.layout.web_detail_view;
    }

    /**
     * Every level (document, payload, inner document) must be present for reader mode to be
     * offered.
     */
    private boolean hasReaderDocument() {
        return readerDocument != null && readerDocument.getPayload() != null &&
                readerDocument.getPayload().getDocument() != null;
    }

    /**
     * Loads the HTML as data with a UTF-8 charset. currentUrl is left unchanged.
     */
    public void loadHtml(String html) {
        webView.loadData(html, "text/html", "utf-8");
    }

    /**
     * A URL emitted from the reader sheet closes the sheet and loads that URL in this web view.
     */
    private void onReaderLoaded(UrlEvent event) {
        readerFragment.dismiss();
        loadUrl(event.getUrl());
    }

    private void onReaderError(Throwable t) {
        readerFragment.dismiss();
    }

    /**
     * Returns Unit as null to satisfy the Kotlin function type the popover expects.
     */
    private Unit onPopupDismissed() {
        readerPopup.dismiss();
        return null;
    }

    /**
     * Show education pop-up for reader mode for first-time reader mode visitors.
     *
     * @param v anchor View
     */
    private void showReaderModePopup(View v) {
        // The popover anchors on the reader icon, shows the reader hint text, and calls
        // onPopupDismissed when it closes.
        readerPopup = new PopoverWindow(getContext(), v,
                PopoverWindow.Orientation.VERTICAL,
                true,
                null,
                R.string.reader_view_hint,
                null,
                true,
                null,
                () -> WebDetailView.this.onPopupDismissed());

        readerPopup.setOutsideTouchable(true);
        readerPopup.setDismissOnOutsideTouch(true);
        readerPopup.show();

        // Record that user has seen the help bubble
        if (ReaderEduHelper.isReaderEduPending()) {
            SharedPreferences.Editor e = GlobalPrefs.getGlobalSharedPrefs().edit();
            e.putBoolean(("reader_view_visited"), true);
            e.apply();
        }
    }

    public void showReaderView() {
        DetailActivity activity = this.activity;
        boolean launchedByFlipboard = activity.launchedByFlipboard;
        // A navigation source is forwarded only when the activity's openedFromSeneca flag is set.
        String navFrom = activity.openedFromSeneca ? activity.navFrom : null;

        // Without an item id or a section, no sheet is shown and no subscription is made.
        if (feedItem.getId() != null && this.activity.section != null) {
            readerFragment = ReaderBottomSheetFragment.newInstance(readerDocument, readerHtml, feedItem.getId(),
                    this.activity.section.getSectionId(), launchedByFlipboard, navFrom);

            readerFragment.show(this.activity.getSupportFragmentManager(), "reader_view_fragment");

            // Listens for URLs coming from the reader sheet. The subscription is bound to the
            // fragment, so it ends when the sheet is dismissed.
            ReaderWebViewClient.Companion.getUrlBus()
                    .doOnNext(event -> WebDetailView.this.onReaderLoaded(event))
                    .doOnError(error -> WebDetailView.this.onReaderError(error))
                    .compose(BindTransformers.bindUntilDismissed(readerFragment))
                    .subscribe(new ObserverAdapter<>());
        }
    }

    public void loadUrlWithOverview(final String url, final boolean overview) {
        // A single flag switches both wide-viewport and overview mode before loading.
        webView.getSettings().setUseWideViewPort(overview);
        webView.getSettings().setLoadWithOverviewMode(overview);
        loadUrl(url);
    }

    /**
     * Returns true only when it consumed back by moving the web view back. It returns false during
     * a touch, and within 400 ms of the previous back (for example, presses at 1000 and 1300 ms
     * differ by 300). It also returns false when there is no history, leaving the caller to handle
     * back.
     */
    public boolean handleBack() {
        long currentTime = SystemClock.uptimeMillis();
        if (flipboard.isTouchDown() || currentTime - lastBackPressTime < 400) {
            return false;
        }

        lastBackPressTime = currentTime;
        if (webView != null && webView.canGoBack()) {
            // With historyOffset 1, a history of 2 entries means this step returns to the first
            // page, so the listener is told the load was aborted before going back.
            if (webView.copyBackForwardList().getSize() == historyOffset + 1) {
                listener.onPageLoadAborted();
            }
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Package-visible and possibly null when the layout lacks a progress bar.
     */
    ProgressBar progressBar;

    void hideLoadingIndicator() {
        // Posted to the main thread because page-finished and error callbacks trigger it, and it
        // touches views.
        flipboard.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setProgress(0);
                }
                if (isDebugUser) {
                    // A finished or failed load stops the stall-detection polling.
                    handler.removeCallbacks(clearCacheRunnable);
                }

                if (FlipboardManager.requireInstance().isTabletDevice()) {
                    // Only a visible overlay fades; an overlay that is already hidden or missing
                    // returns early.
                    if (loadingOverlay == null || loadingOverlay.getVisibility() != View.VISIBLE) {
                        return;
                    }

                    final Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                    loadingOverlay.startAnimation(fadeOut);
                    final int duration = (int) fadeOut.getDuration();
                    // The overlay becomes GONE only after the fade animation's duration, so the
                    // fade can be seen first.
                    flipboard.postDelayedRunnable(duration, new Runnable() {
                        @Override
                        public void run() {
                            loadingOverlay.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    void showLoadingIndicator() {
        // Must run on the UI thread, unlike hideLoadingIndicator, which posts itself there.
        ShareUtils.checkUiThread("WebDetailView:showLoadingIndicator");

        View viewToAnimate;
        if (FlipboardManager.requireInstance().isTabletDevice()) {
            viewToAnimate = loadingOverlay;
        } else {
            viewToAnimate = progressBar;
        }

        // Fades in only when the view is not already visible, so repeated page starts don't
        // restart the animation.
        if (viewToAnimate != null && viewToAnimate.getVisibility() != View.VISIBLE) {
            Animation fadeIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
            viewToAnimate.startAnimation(fadeIn);
            viewToAnimate.setVisibility(View.VISIBLE);
        }
    }

    public void scheduleReaderModeHint() {
        View readerView = toolbar.getReaderModeIconView();
        if (readerView != null) {
            // Posting to the icon view's queue defers building the popover until that queue runs,
            // rather than during the current callback.
            readerView.post(() -> showReaderModePopup(readerView));
        }
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public ArticleWebViewClient getFlWebViewClient() {
        return webView != null ? webView.getFlWebViewClient() : null;
    }

    public FLWebView getWebView() {
        return webView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isDebugUser) {
            // The first stall check runs one configured timeout after attachment; later checks
            // reschedule themselves.
            handler.postDelayed(clearCacheRunnable, ServiceConfig.get().getWebViewClearCacheTimeout());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isDebugUser) {
            // Stops polling and any loading in progress, so no reload fires after the view leaves
            // the window.
            handler.removeCallbacks(clearCacheRunnable);
        }

        if (webView != null) {
            webView.stopLoading();
        }
    }

    /**
     * Builds a view with no feed item and no initial URL. The toolbar is not configured, reader
     * injection never runs, and no referrer is set. Content comes later through
     * loadUrlWithOverview or loadHtml.
     */
    public WebDetailView(DetailActivity activity, ArticleWebViewClient.Listener listener) {
        super(activity);
        this.feedItem = null;
        this.activity = activity;
        this.listener = listener;
        int layoutId = getLayoutId();
        View.inflate(getContext(), layoutId, this);
        initToolbar();
        loadReadabilityScripts(activity.getAssets());
        setupWebView();
    }
}
