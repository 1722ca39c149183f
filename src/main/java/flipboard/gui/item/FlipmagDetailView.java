/*
 * Shows a paginated magazine article in a WebView and serves its pages, plus interleaved native ad
 * pages, as a PageSource for a page-flipping container. The constructor inflates the phone or
 * tablet layout, configures the web view and stores the target URL. The first onLayout then loads
 * it and fills the shared WindowData, which page script reads through the FLBridgeAndroid
 * interface. The page sends commands back as flipmag URLs: pagination-did-finish hides the
 * spinner, asks the bridge for content scroll sizes and completes the page-load observable.
 * getPageCount, drawPage and setCurrentPage turn an overall page index into a web-content page
 * index by subtracting the ad pages that come before it.
 */
package flipboard.gui.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.flipboard.goldengate.Callback;

import app.android.util.BottomSheetUtil;
import app.android.util.CommonUtils;

import flipboard.activities.DetailActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ImagePopupActivity;
import flipboard.app.flipping.PageContainer;
import flipboard.app.flipping.PageSource;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLViewFlipper;
import flipboard.gui.FLWebView;
import flipboard.gui.SocialBarTablet;
import flipboard.model.FeedItem;
import flipboard.model.ValidClickableItem;
import flipboard.model.ValidItem;
import flipboard.model.ValidItemConverterKt;
import flipboard.service.Account;
import flipboard.service.ActivityUtil;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityIntents;
import flipboard.util.MeteringHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import flipboard.model.BaseFavorites;
import json.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import app.res3.AnimResources;
import app.res3.ColorRes2;
import app.res3.IdRes;
import app.res3.StringIds;

import flipboard.gui.board.UsageTracker;

import app.ads2.ArticleWebViewClient;
import app.ads2.FlipLog;
import app.ads2.ShareUtils;
import app.ads2.VideoActivityLauncher;

/**
 * On tablets the article is paged horizontally by the web view width; on phones it is paged
 * vertically by the web view height.
 */
public class FlipmagDetailView extends FLViewFlipper implements PageSource {
    public static final FlipLog LOG = FlipLog.of("flipmag");
    /**
     * Flags and sizes handed to the page script as JSON. loadContent fills them; many are boxed,
     * so a field it never sets stays null rather than false.
     */
    public static class WindowData extends BaseFavorites {
        Boolean articleViewIsVisible;
        Boolean flipboardNativeFlip;
        Boolean flipboardUseClickEventsInsteadOfTaps;
        Boolean flipboardCloseAction;
        Boolean flipboardMagazine;
        Boolean flipboardAndroidAllowMultipleImageParams;
        Boolean flipboardNeedsPageReady;
        String flipboardEndOfArticleHTML;
        Boolean flipboardNativeAdManagerEnabled;
        /**
         * Portrait and landscape page sizes in dp, computed in loadContent.
         */
        PageSizes flipboardPageSizes;
        Boolean flipboardBridgeEnabled;
        Boolean flipboardSignalTapToClose;
        Boolean flipboardShowImageEnabled;
        Boolean flipboardUsageEnabled;
        float flipboardSocialBarHeight;
        /**
         * 0 when the device is in portrait orientation, 90 otherwise.
         */
        Integer flipboardOrientation;
        String flipboardFtEid;
        String flipboardServiceSubscriptionStatus;
        MeteringHelper.MeteringFooter flipboardMagazineData;
    }

    /**
     * One instance, shared by reference with FLBridge, so values set in loadContent after
     * setupWebView are visible to later getFlipmagVariables calls.
     */
    private final WindowData windowData = new WindowData();

    /**
     * Calls into the page's JavaScript. Each legacy scroll-size variant is a fallback whose result
     * setScrollWidth/setScrollHeight ignore once the matching non-legacy result has arrived.
     */
    public interface FlipmagBridgeCallbacks {
        void didFlipToPageAtIndex(int index);
        void getScrollWidth(Callback<Integer> callback);
        void getScrollWidthLegacy(Callback<Integer> callback);
        void getScrollHeight(Callback<Integer> callback);
        void getScrollHeightLegacy(Callback<Integer> callback);
        void incrementPageCount();
    }

    static class FLBridge {
        private WindowData windowData;

        FLBridge(WindowData windowData) {
            this.windowData = windowData;
        }

        @JavascriptInterface
        public String getFlipmagVariables() {
            // Serializes windowData at call time, so the page sees whatever loadContent last
            // stored.
            return JsonUtil.toJson(windowData);
        }

        @JavascriptInterface
        public void log(String msg) {
            LOG.debug("androidjs.log %s", msg);
        }
    }

    FlipmagBridgeCallbacks bridge;
    /**
     * Makes sure articleViewIsVisible is reported as true in at most one loadContent call.
     */
    private boolean articleVisibleSent;
    public static class PageSizes extends BaseFavorites {
        public final Size portrait;
        public final Size landscape;

        PageSizes(Size portrait, Size landscape) {
            this.portrait = portrait;
            this.landscape = landscape;
        }
    }

    public static class Size extends BaseFavorites {
        public final float width;
        public final float height;

        Size(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Handles bridge URLs, local font requests and link taps. The superclass receives the item at
     * construction, so the item must already be assigned; the constructor sets it before
     * setupWebView.
     */
    class FlipmagWebViewClient extends ArticleWebViewClient {
        public FlipmagWebViewClient(Context context) {
            super(context, null, FlipmagDetailView.this.item);
        }

        /**
         * Lists the app's "fonts" asset folder on every call and checks for an exact file-name
         * match.
         */
        private boolean isFontAsset(String name) throws IOException {
            return Arrays.asList(getResources().getAssets().list("fonts")).contains(name);
        }

        /**
         * Returns true whatever the superclass does, so flipboard URLs never load inside the web
         * view.
         */
        @Override
        protected boolean handleFlipboardUrl(String url, Uri uri, WebView webView) throws UnsupportedEncodingException {
            LOG.debug("processflipboardBridge %s", url);
            super.handleFlipboardUrl(url, uri, webView);
            return true;
        }

        /**
         * Lets the superclass handle the URL first; otherwise dispatches on the command prefix. It
         * returns true in every remaining case, so unknown commands are consumed as well.
         */
        @Override
        protected boolean handleFlipmagUrl(String url, Uri uri, WebView webView) throws UnsupportedEncodingException {
            if (super.handleFlipmagUrl(url, uri, webView))
                return true;

            ArticleWebViewClient.log.debug("processFlipmagBridge - %s", url);
            // Pagination is complete: remove the spinner (which also enables touch), measure
            // content, then emit true and complete. The replay buffer lets subscribers that arrive
            // later still receive both.
            if (url.equals("pagination-did-finish")) {
                hideLoadingIndicator();
                updateScrollSizes();
                pageLoadSubject.onNext(true);
                pageLoadSubject.onComplete();
            } else if (url.equals("pageready")) {
                System.out.println("Page ready");
                UsageTracker.recordPageReady(item);
            } else if (url.startsWith("//log?msg=")) {
                url.substring("//log?msg=".length());
            } else if (url.startsWith("//play-video")) {
                String videoUrl = uri.getQueryParameter("url");
                VideoActivityLauncher.startVideo(getContext(), item.getSectionID(), null, item.getId(), null, videoUrl, "detail", false, false, null, null);
            } else if (url.startsWith("//showHTML")) {
                ArticleWebViewClient.log.debug("FLBridge showHtml %s", url);
                Intent intent = ActivityIntents.createDetailIntent(getContext(), null, item.getSectionID(),
                        true, "detail");
                intent.putExtra("flipmag_show_html", url.replace("//showHTML?url=", ""));
                getContext().startActivity(intent);
            } else if (url.startsWith("//showImage")) {
                try {
                    String image = uri.getQueryParameter("url");
                    ArticleWebViewClient.log.debug("FLBridge showImage %s, imageUrl %s", url, image);
                    if (image != null) {
                        String jsonClientRect = uri.getQueryParameter("clientRect");
                        if (jsonClientRect == null) {
                            openImage(image);
                        } else {
                            try {
                                JSONObject clientObj = new JSONObject(jsonClientRect);
                                float density = getContext().getResources().getDisplayMetrics().density;
                                int left = (int) (clientObj.getInt("left") * density);
                                int top = (int) (clientObj.getInt("top") * density);
                                int width = (int) (clientObj.getInt("width") * density);
                                int height = (int) (clientObj.getInt("height") * density);

                                Rect viewportRect = new Rect(left, top, left + width, top + height);
                                Intent intent = ImagePopupActivity.createIntent(getContext(), image, item.getSourceURL(),
                                        viewportRect, ContextCompat.getColor(getContext(), ColorRes2.popup_background));
                                getContext().startActivity(intent);
                                ((Activity) getContext()).overridePendingTransition(0, 0);
                            } catch (JSONException ex) {
                                ArticleWebViewClient.log.errorThrowable(ex);
                                openImage(image);
                            }
                        }
                    }
                } catch (java.lang.IllegalArgumentException ex) {
                    FlipLog.main.errorThrowable(ex);
                }
            } else if (url.startsWith("//update-pagecount?pageCount=")) {
                try {
                    int pageCount = Integer.parseInt(url.substring("//update-pagecount?pageCount=".length()));
                    ArticleWebViewClient.log.debug("update pagecount for %d", pageCount);
                    updateScrollSizes();
                } catch (NumberFormatException ex) {
                    ArticleWebViewClient.log.errorThrowable(ex);
                }
            } else if (url.startsWith("//update-pageindex?pageIndex=")) {
                try {
                    int pageIndex = Integer.parseInt(url.substring("//update-pageindex?pageIndex=".length()));
                    ArticleWebViewClient.log.debug("update page index for %d", pageIndex);
                } catch (NumberFormatException ex) {
                    ArticleWebViewClient.log.errorThrowable(ex);
                }
            } else if (url.startsWith("//update-snapshot?pageIndex=")) {
                try {
                    int pageIndex = Integer.parseInt(url.substring("//update-snapshot?pageIndex=".length()));
                    ArticleWebViewClient.log.debug("update snapshot for %d", pageIndex);
                } catch (NumberFormatException ex) {
                    ArticleWebViewClient.log.errorThrowable(ex);
                }
            } else if (url.startsWith("//update-stats?stats=")) {
                // stats are ignored
            } else if (url.startsWith("//set-socialbar-styles?barstyles=")) {
                try {
                    String jsonValue = URLDecoder.decode(url.substring("//set-socialbar-styles?barstyles=".length()), "UTF-8");
                    JSONObject json = new JSONObject(jsonValue);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        socialBarStyles.put(Integer.parseInt(key), json.get(key).toString());
                    }
                } catch (Exception ex) {
                    FlipLog.main.errorThrowable(ex);
                }
            } else if (url.startsWith("//request-jsonp?url=")) {
                try {
                    ArticleWebViewClient.log.debug("request jsonp with %s", URLDecoder.decode(url.substring("//request-jsonp?url=".length()), "UTF-8"));
                } catch (java.lang.IllegalArgumentException ex) {
                    FlipLog.main.errorThrowable(ex);
                }
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LOG.debug("onPageFinished %s", url);
            updateScrollSizes();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LOG.debug("Error code: %d - %s", errorCode, description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            ArticleWebViewClient.log.debug("Error code: %d - %s", errorCode, description);
            hideLoadingIndicator();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // load the custom fonts for header elements in flipmags
            if (url.contains("/assets/fonts/")) {
                try {
                    String font = url.substring(url.lastIndexOf("/") + 1);
                    if (isFontAsset(font)) {
                        return new WebResourceResponse("text/css", "UTF-8", getContext().getAssets().open("fonts/" + font));
                    } else {
                        // try the font with the other extension
                        String alternateFont = font.endsWith(".otf") ? font.replace(".otf", ".ttf") : font.replace(".ttf", ".otf");
                        if (isFontAsset(alternateFont)) {
                            return new WebResourceResponse("text/css", "UTF-8", getContext().getAssets().open("fonts/" + alternateFont));
                        }
                    }
                } catch (IOException ex) {
                    FlipLog.main.errorThrowable(ex);
                }
            }

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            ArticleWebViewClient.log.debug("load url %s - %s", url, touchDisabled);
            if (url != null && url.contains("flipCart=1")) {
                UsageEvent.create(UsageEvent.EventAction.add_to_cart, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.item_partner_id, item.getPartnerID())
                        .set(UsageEvent.CommonEventData.url, item.getSourceURL())
                        .set(UsageEvent.CommonEventData.item_id, item.getId())
                        .submit();
            }
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }
            // While touch is disabled (until loading finishes) link navigation is swallowed. After
            // that, links open through ShareUtils, so the web view never navigates away itself.
            if (touchDisabled) {
                return true;
            }
            ShareUtils.openDetailUrl(getContext(), url, item.getSectionID());
            return true;
        }
    }

    public final FlipboardManager session;
    /**
     * Starts at 1 and is replaced in the constructor with the display density; scroll sizes and
     * page sizes convert between dp and pixels with it.
     */
    protected float density;
    private String extraInfo;
    /**
     * Stored and returned for the flipping container; this class does not read it.
     */
    private int nextViewIndex;
    private int currentPage;
    /**
     * True from construction until hideLoadingIndicator runs; it gates link handling in
     * shouldOverrideUrlLoading.
     */
    protected boolean touchDisabled;
    protected FeedItem item;
    /**
     * Set once a non-legacy measurement above zero has arrived; after that, legacy results are
     * ignored.
     */
    private boolean widthMeasured;
    private boolean heightMeasured;
    /**
     * Pixel size of one page, captured in loadContent; used as the divisor in getPageCount and the
     * offset per page when drawing and scrolling.
     */
    private float webViewHeight;
    private float webViewWidth;
    /**
     * Content scroll size in pixels: the bridge reports dp, which the setters multiply by density.
     */
    private float scrollHeight;
    private float scrollWidth;
    private float scaledWidth;
    private float scaledHeight;
    /**
     * Replays up to two buffered events to late subscribers. toSerialized serializes
     * onNext/onComplete calls that may come from different threads.
     */
    io.reactivex.rxjava3.subjects.Subject<Boolean> pageLoadSubject = io.reactivex.rxjava3.subjects.ReplaySubject.<Boolean>createWithSize(2).toSerialized();

    /**
     * Maps an overall page index, counting ad pages, to the native ad view shown at that index;
     * the views are also children of this flipper.
     */
    private SparseArray<View> adPages;

    private FLWebView webView;
    private FLBusyView loadingView;
    private View tabletLoadingView;
    /**
     * Keyed by web-content page index, not overall page index.
     */
    protected Map<Integer, String> socialBarStyles;
    private View socialBar;
    private View bottomSocialBar;
    /**
     * Set by the constructor and consumed by the first onLayout, when the web view has a real
     * size.
     */
    private String pendingUrl;

    /**
     * Passes a null URL, so the magazine URL is taken from the item.
     */
    public FlipmagDetailView(DetailActivity activity, FeedItem item, String extraInfo) {
        this(activity, item, null, extraInfo);
    }

    private FlipmagDetailView(DetailActivity activity, FeedItem item, String url, String extraInfo) {
        super(activity);
        this.session = FlipboardManager.requireInstance();
        this.density = 1.0f;
        this.webViewHeight = 0.0f;
        this.webViewWidth = 0.0f;
        this.scrollHeight = 0.0f;
        this.scrollWidth = 0.0f;
        this.articleVisibleSent = false;
        this.adPages = new SparseArray<>();
        this.item = item;
        this.extraInfo = extraInfo;
        socialBarStyles = new ArrayMap<>();
        // The tablet layout has a top and a bottom social bar; on phones bottomSocialBar stays
        // null.
        if (FlipboardManager.requireInstance().isTabletDevice()) {
            View.inflate(activity, StringIds.flipmag_detail_tablet, this);
            socialBar = findViewById(IdRes.social_bar_tablet);
            bottomSocialBar = findViewById(IdRes.bottom_social_bar);
        } else {
            View.inflate(activity, StringIds.flipmag_detail, this);
            socialBar = findViewById(IdRes.social_bar);
        }
        DetailActivity.configureToolbar(this, item, activity);
        loadingView = findViewById(IdRes.loading_indicator);
        tabletLoadingView = findViewById(IdRes.loading_indicator_tablet);
        if (isVisibleToUser()) {
            showLoadingIndicator();
        }
        // Touch stays blocked until loading finishes or fails.
        touchDisabled = true;

        String itemType;
        // An explicit URL has "%26" turned back into "&" and an empty item type, so the "status"
        // check below cannot match; otherwise both the type and the URL come from the item.
        if (url != null) {
            url = url.replaceAll("%26", "&");
            itemType = "";
        } else {
            itemType = item.getType();
            url = item.getSourceMagazineURL();
        }
        String flipboardUrl = ActivityUtil.toFlipmagUrl(url);
        density = getResources().getDisplayMetrics().density;
        // Status items, or URLs toFlipmagUrl cannot convert, get no web view setup and no pending
        // URL, so onLayout loads nothing.
        if ("status".equals(itemType) || flipboardUrl == null) {
            return;
        }
        // Loading is deferred to onLayout because the web view has zero size before layout, and
        // loadContent derives page sizes from that size.
        setupWebView();
        pendingUrl = flipboardUrl;
    }

    /**
     * The content service's state HTML takes precedence over the item's own end-of-article HTML;
     * returns null when neither is set or there is no item.
     */
    private String getEndOfArticleHtml() {
        if (item != null) {
            if (!CommonUtils.isBlank(item.getContentService())) {
                return FlipboardManager.requireInstance().getCurrentUser().getServiceStateHtml(item.getContentService());
            } else if (!CommonUtils.isBlank(item.getEndOfArticleHTML())) {
                return item.getEndOfArticleHTML();
            }
        }
        return null;
    }

    /**
     * Counts ad pages with an index strictly below position. With ads at 3 and 7, position 5 gives
     * 1, so overall page 5 is web-content page 4.
     */
    private int countAdPagesBefore(int position) {
        int adPagesBefore = 0;
        int numAdPages = adPages.size();
        for (int i = 0; i < numAdPages; i++) {
            if (adPages.keyAt(i) < position) {
                adPagesBefore++;
            }
        }
        return adPagesBefore;
    }

    /**
     * loadUrl only starts the load; the WindowData fields are filled during this same call.
     */
    private void loadContent(String url) {
        webView.loadUrl(url);

        scaledWidth = (float) Math.ceil(webView.getWidth() / density);
        scaledHeight = (float) Math.ceil(webView.getHeight() / density);
        webViewHeight = webView.getHeight();
        webViewWidth = webView.getWidth();
        LOG.debug("FlipmagDetailView density %f, w %f, h %f, -> w %f, h %f = %f", density, webView.getWidth(), webView.getHeight(),
                scaledWidth, scaledHeight, webViewHeight);

        // The current orientation's page size is the web view's own size; the other orientation's
        // size is derived from display metrics minus the status bar and that orientation's
        // navigation bar. For example, in portrait with display width 1080, length 1920, status
        // bar 72 and landscape nav bar 126, the landscape page is 1920 x 882.
        boolean fullPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int socialBarHeight = socialBar.getHeight();
        LOG.debug("socialBarHeight %s", socialBarHeight);

        Activity activity = (Activity) getContext();
        int screenWidth = BottomSheetUtil.getDisplayWidth(activity);
        int screenHeight = BottomSheetUtil.getDisplayLength(activity);
        int statusBarHeight = BottomSheetUtil.getStatusBarHeight(getContext());

        float navBarHeightPortrait = BottomSheetUtil.getNavigationBarHeight(activity, Configuration.ORIENTATION_PORTRAIT);
        float navBarHeightLandscape = BottomSheetUtil.getNavigationBarHeight(activity, Configuration.ORIENTATION_LANDSCAPE);

        LOG.debug("display: width: %s , length: %s", screenWidth, screenHeight);
        LOG.debug("status bar height: %s", statusBarHeight);
        LOG.debug("nav bar height: port: %s , land: %s", navBarHeightPortrait, navBarHeightLandscape);

        float pageHeightPortrait, pageWidthPortrait, pageHeightLandscape, pageWidthLandscape;

        if (fullPortrait) {
            pageWidthPortrait = webView.getWidth();
            pageHeightPortrait = webView.getHeight();
            pageWidthLandscape = screenHeight;
            pageHeightLandscape = screenWidth - statusBarHeight - navBarHeightLandscape;
        } else {
            pageWidthPortrait = screenWidth;
            pageHeightPortrait = screenHeight - statusBarHeight - navBarHeightPortrait;
            pageWidthLandscape = webView.getWidth();
            pageHeightLandscape = webView.getHeight();
        }

        LOG.debug("page sizes: port: %s x %s , land: %s x %s", pageWidthPortrait, pageHeightPortrait, pageWidthLandscape, pageHeightLandscape);

        // Converted to dp for the page script: at density 3, 1920 x 882 pixels becomes 640 x 294.
        PageSizes pageSizes = new PageSizes(new Size(pageWidthPortrait/density, pageHeightPortrait/density), new Size(pageWidthLandscape/density, pageHeightLandscape/density));

        LOG.debug("page sizes (modified): %s", pageSizes);

        // setup FLWindow data
        windowData.flipboardPageSizes = pageSizes;
        windowData.flipboardOrientation = fullPortrait ? 0 : 90;
        windowData.flipboardMagazine = true;
        windowData.flipboardCloseAction = true;
        windowData.flipboardSignalTapToClose = true;
        windowData.flipboardNeedsPageReady = true;
        windowData.flipboardBridgeEnabled = true;
        windowData.flipboardShowImageEnabled = true;
        windowData.flipboardNativeFlip = true;
        windowData.flipboardUsageEnabled = true;
        windowData.flipboardUseClickEventsInsteadOfTaps = true;
        windowData.flipboardAndroidAllowMultipleImageParams = true;
        windowData.flipboardNativeAdManagerEnabled = true;
        windowData.flipboardSocialBarHeight = socialBarHeight/density;   //pass it in DIP units

        // The footer is stored only when present, so a value from an earlier call is kept when the
        // helper returns null.
        MeteringHelper.MeteringFooter meteringFooter = MeteringHelper.getMeteringFooter(getContext(), item);
        if (meteringFooter != null) {
            windowData.flipboardMagazineData = meteringFooter;
        }

        // For partner id "ft", the user id of the "ft" account is passed when non-empty and null
        // otherwise; without such an account the field is left as it was.
        if (item.getArticle() != null && item.getArticle().partnerID != null) {
            if (item.getArticle().partnerID.equals("ft")) {
                Account acct = FlipboardManager.requireInstance().getCurrentUser().getAccount("ft");
                if (acct != null) {
                    String eid = acct.getUserId();
                    if (eid != null && eid.length() > 0) {
                        windowData.flipboardFtEid = eid;
                    } else {
                        windowData.flipboardFtEid = null;
                    }
                }
            }
        }

        // tell the article page it's visible if it is and hasn't been told before
        if (isVisibleToUser() && !articleVisibleSent) {
            articleVisibleSent = true;
            windowData.articleViewIsVisible = true;
        } else {
            windowData.articleViewIsVisible = false;
        }

        // set service subscription status if it's present
        String subscriptionStatus = getServiceSubscriptionStatus();
        windowData.flipboardServiceSubscriptionStatus = (subscriptionStatus != null && subscriptionStatus.length() > 0) ? subscriptionStatus : null;

        // set the end of article html if present
        String html = getEndOfArticleHtml();
        if (html != null && html.length() > 0) {
            windowData.flipboardEndOfArticleHTML = html;
        }
    }

    private String getServiceSubscriptionStatus() {
        return item != null && item.getContentService() != null ? FlipboardManager.requireInstance().getCurrentUser().getSubscriptionState(item.getContentService()) : null;
    }

    /**
     * Configures the web view for a fixed, non-zooming, script-enabled page and wires up the
     * JavaScript bridge and client. It must run before the first onLayout, because loadContent
     * uses webView.
     */
    private void setupWebView() {
        webView = findViewById(IdRes.flipmag_webview);
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touchDisabled;
            }
        });

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setPadding(0, 0, 0, 0);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setHapticFeedbackEnabled(false);
        // Long presses are consumed, so no default long-press behaviour runs in the page.
        webView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setPluginState(WebSettings.PluginState.OFF);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(-1);
        // Appends the OS release, SDK level, manufacturer and model to the default user agent,
        // separated by "/".
        settings.setUserAgentString(settings.getUserAgentString() + "/" + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")/" + Build.MANUFACTURER + "/" + Build.MODEL);
        // The FLBridge holds the same windowData instance that loadContent fills later.
        webView.addJavascriptInterface(new FLBridge(windowData), "FLBridgeAndroid");
        webView.setWebViewClient(new FlipmagWebViewClient(getContext()));

        // The referrer is set only when the item converts to a clickable item.
        ValidItem<FeedItem> validItem = ValidItemConverterKt.toValidItem(item, false);
        if (validItem instanceof ValidClickableItem)
            webView.referrer = (ValidClickableItem)validItem;

        // swallow move events
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for ACTION_MOVE keeps the web view from scrolling on drags;
                // paging happens through scrollTo and canvas translation instead.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

        // Created last because it wraps the configured webView.
        bridge = new FlipmagBridge(webView);
    }

    /**
     * Shows the tablet or phone spinner, whichever this device uses. It fades in only when the
     * view is visible to the user and does nothing if the spinner is already visible or absent.
     */
    private void showLoadingIndicator() {
        ShareUtils.checkUiThread("FlipmagDetailViewTablet:showLoadingIndicator");

        View view;

        if (FlipboardManager.requireInstance().isTabletDevice())
            view = tabletLoadingView;
        else
            view = loadingView;

        if (view != null && view.getVisibility() != View.VISIBLE) {
            if (isVisibleToUser()) {
                view.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            }
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Draws page pageIndex onto the flip canvas: ad pages draw their own view, and web pages are
     * drawn by shifting the web view so only that page's slice shows.
     */
    @Override
    public void drawPage(Canvas canvas, int pageIndex) {
        View adPageView = adPages.get(pageIndex);
        if (adPageView != null) {
            adPageView.draw(canvas);
            return;
        }

        canvas.save();
        int webContentPageIndex = pageIndex - countAdPagesBefore(pageIndex);

        if (FlipboardManager.requireInstance().isTabletDevice()) {
            canvas.translate(-webViewWidth * webContentPageIndex, 0.0f);
        } else {
            socialBar.draw(canvas);

            // On phones the social bar is drawn at the top, drawing is clipped to the band below
            // it, and content is shifted up one page height per page. With webViewHeight 1600 and
            // content index 2, the shift is -3200, showing content 3200..4800.
            canvas.clipRect(0.0f, socialBar.getHeight(), canvas.getWidth(), socialBar.getHeight() + webViewHeight);
            canvas.translate(0.0f, -webViewHeight * webContentPageIndex);
        }
        webView.draw(canvas);
        canvas.restore();

        // On tablets both bars are drawn unless the page's style is "hidden". The top bar is
        // painted along the bottom edge of the canvas and highlighted on every page after the
        // first.
        if (FlipboardManager.requireInstance().isTabletDevice()) {
            if (!socialBarStyles.containsKey(webContentPageIndex) || !socialBarStyles.get(webContentPageIndex).equals("hidden")) {
                if (socialBar != null) {
                    boolean highlightedState = webContentPageIndex > 0;
                    canvas.save();
                    canvas.translate(0.0f, (float) (canvas.getHeight() - socialBar.getHeight()));
                    ((SocialBarTablet) socialBar).drawHighlighted(canvas, highlightedState);
                    canvas.restore();
                }

                if (bottomSocialBar != null) {
                    bottomSocialBar.draw(canvas);
                }
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Registers a native ad view for an overall page index; any view already at that index is
     * removed from the children first, so at most one ad exists per index.
     */
    public void addAdPage(int index, View view) {
        ShareUtils.checkUiThread("FlipmagDetailView:addAdPage");
        if (adPages.get(index) != null) {
            removeView(adPages.get(index));
            adPages.remove(index);
        }
        addView(view);
        adPages.put(index, view);
    }

    /**
     * Fades the spinner out on the main thread and hides it once the animation's duration has
     * passed (immediately when not visible). touchDisabled is cleared in every case, even when no
     * spinner is showing.
     */
    void hideLoadingIndicator() {
        View view;

        if (FlipboardManager.requireInstance().isTabletDevice())
            view = tabletLoadingView;
        else
            view = loadingView;

        if (view != null && view.getVisibility() == View.VISIBLE) {
            final View loading = view;
            session.runOnMain(new Runnable() {
                @Override
                public void run() {
                    int delay = 0;
                    if (isVisibleToUser()) {
                        Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                        loading.startAnimation(animation);
                        delay = (int) animation.getDuration();
                    }
                    session.postDelayedRunnable(delay, new Runnable() {
                        @Override
                        public void run() {
                            loading.setVisibility(View.GONE);
                        }
                    });
                }
            });
        }
        touchDisabled = false;
    }

    public void incrementPageCount() {
        bridge.incrementPageCount();
    }

    /**
     * Outside a PageContainer, including with no parent, the view counts as visible.
     */
    public boolean isVisibleToUser() {
        if (getParent() instanceof PageContainer) {
            PageContainer pageContainer = (PageContainer) getParent();
            return pageContainer.isVisible();
        } else {
            return true;
        }
    }

    @Override
    public int getCurrentPage() {
        return this.currentPage;
    }

    public int getNextViewIndex() {
        return this.nextViewIndex;
    }

    /**
     * Web pages are the content scroll size divided by the page size, rounded, plus one page per
     * ad. For example, scrollHeight 4800 over webViewHeight 1600 gives 3, plus 2 ads gives 5.
     * Before loadContent both values are 0, and Math.round of 0f/0f (NaN) is 0, so only ad pages
     * count.
     */
    @Override
    public int getPageCount() {
        float scrollSize;
        float pageSize;

        if (FlipboardManager.requireInstance().isTabletDevice()) {
            scrollSize = scrollWidth;
            pageSize = webViewWidth;
        } else {
            scrollSize = scrollHeight;
            pageSize = webViewHeight;
        }

        return Math.round(scrollSize / pageSize) + adPages.size();
    }

    public io.reactivex.rxjava3.core.Observable<Boolean> getPageLoadObservable() {
        // hide() keeps callers from casting back to the subject and emitting into it.
        return pageLoadSubject.hide();
    }

    /**
     * Converts the bridge's dp height to pixels, rounding up: density 2.5 and height 641 give
     * 1603. Values of 0 or below are ignored, legacy values are dropped once a non-legacy value
     * arrived, and a non-legacy value always overwrites.
     */
    public void setScrollHeight(int height, boolean legacy) {
        if (legacy && heightMeasured) {
            return;
        }

        if (height > 0) {
            this.scrollHeight = (int) Math.ceil(height * density);
            if (!legacy) {
                heightMeasured = true;
            }
        }
    }

    public void setScrollWidth(int width, boolean legacy) {
        if (legacy && widthMeasured) {
            return;
        }

        if (width > 0) {
            this.scrollWidth = (int) Math.ceil(width * density);
            if (!legacy) {
                widthMeasured = true;
            }
        }
    }

    /**
     * Opens the image in a detail activity with the open animation; the context must be a
     * FlipboardActivity or the cast throws.
     */
    void openImage(String imageUrl) {
        Activity activity = (FlipboardActivity) getContext();
        Intent intent = ActivityIntents.createDetailIntent(activity, null, item.getSectionID(),
                false, "detail");
        intent.putExtra("detail_image_url", imageUrl);
        getContext().startActivity(intent);
        activity.overridePendingTransition(AnimResources.open_enter, AnimResources.open_exit);
    }

    /**
     * Sends four asynchronous requests to the page; whatever order the callbacks arrive in, the
     * setters keep non-legacy results over legacy ones.
     */
    void updateScrollSizes() {

        bridge.getScrollWidth(new Callback<Integer>() {
            @Override
            public void onResult(Integer result) {
                LOG.debug("FLBridge contentWidth: %s", result);
                setScrollWidth(result, false);
            }
        });

        // Get the width of the flipmag using legacy methods
        // If the modern method has already measured the width, this call is ignored.
        bridge.getScrollWidthLegacy(new Callback<Integer>() {
            @Override
            public void onResult(Integer result) {
                LOG.debug("FLBridge contentWidth: %s (legacy)", result);
                setScrollWidth(result, true);
            }
        });

        bridge.getScrollHeight(new Callback<Integer>() {
            @Override
            public void onResult(Integer result) {
                LOG.debug("FLBridge contentHeight: %s", result);
                setScrollHeight(result, false);
            }
        });

        // Get the height of the flipmag using legacy methods
        // If the modern method has already measured the height, this call is ignored.
        bridge.getScrollHeightLegacy(new Callback<Integer>() {
            @Override
            public void onResult(Integer result) {
                LOG.debug("FLBridge contentHeight: %s (legacy)", result);
                setScrollHeight(result, true);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Every child is laid out to fill the whole view, so the web content and each ad page occupy
     * the same area. The first layout then starts the pending load, and clearing pendingUrl keeps
     * it from loading again.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int childCount = getChildCount();
        while (--childCount >= 0) {
            View child = getChildAt(childCount);
            child.layout(0, 0, right - left, bottom - top);
        }

        if (pendingUrl != null) {
            loadContent(pendingUrl);
            pendingUrl = null;
        }
    }

    /**
     * Tells every ad view that implements CurrentPageListener whether it is the current page. It
     * then shows the ad child at numAdPagesBefore + 1, or child 0 for web content. With one ad at
     * 2, page 2 shows child 1, while page 4 is web-content page 3.
     */
    @Override
    public void setCurrentPage(int page) {
        currentPage = page;
        // show the ad view if this page is an ad, otherwise the web view
        View adView = adPages.get(page);
        int numAdPages = adPages.size();

        for (int i = 0; i < numAdPages; i++) {
            View view = adPages.valueAt(i);
            boolean isCurrentPage = view == adView;
            if (view instanceof CurrentPageListener) {
                ((CurrentPageListener) view).setIsCurrentPage(isCurrentPage);
            }
        }

        int numAdPagesBefore = countAdPagesBefore(page);
        int webContentPageIndex = page - numAdPagesBefore;

        if (adView != null) {
            setDisplayedChild(numAdPagesBefore + 1);
        } else {
            setDisplayedChild(0);

            // For web pages, the page script is told which page is showing; on tablets the web
            // view also scrolls horizontally by one page width per page.
            bridge.didFlipToPageAtIndex(webContentPageIndex);

            if (FlipboardManager.requireInstance().isTabletDevice()) {
                webView.scrollTo((int) (webViewWidth * webContentPageIndex), 0);
            }

            if (FlipboardManager.requireInstance().isTabletDevice()) {
                // change the social bar style if necessary

                SocialBarTablet socialBar = (SocialBarTablet) this.socialBar;
                // A "hidden" style hides both tablet bars; otherwise both are shown, and the top
                // bar is highlighted on every page after the first.
                if (socialBarStyles.containsKey(webContentPageIndex) && socialBarStyles.get(webContentPageIndex).equals("hidden")) {
                    socialBar.setVisibility(View.GONE);
                    bottomSocialBar.setVisibility(View.GONE);
                } else {
                    socialBar.setVisibility(View.VISIBLE);
                    bottomSocialBar.setVisibility(View.VISIBLE);

                    if (webContentPageIndex == 0) {
                        socialBar.setHighlighted(false);
                    } else {
                        socialBar.setHighlighted(true);
                    }
                }
            }
        }
    }

    @Override
    public void setNextViewIndex(int nextViewIndex) {
        this.nextViewIndex = nextViewIndex;
    }

    /**
     * Implemented by ad page views that need to know when they become, or stop being, the current
     * page.
     */
    public interface CurrentPageListener {
        void setIsCurrentPage(boolean isCurrentPage);
    }
}
