/*
 * Customizes WebView browser-chrome callbacks for article pages. Links that would open a new
 * window go through handleUrl, which picks a mail app, the in-app link opener, the app's URL
 * handler or an external app, depending on the in-app-browser setting. baseUrl and feedItem are
 * fixed at construction and passed to the link opener. JavaScript alert, confirm and prompt
 * dialogs run only for pages on the app's domain; all others are cancelled and reported as usage
 * events. It also supplies a fallback video poster and forwards console errors to Crashlytics for
 * debug users.
 */
package flipboard.gui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.hash.MemoryCache;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import flipboard.activities.BaseActivity;
import flipboard.model.FeedItem;
import flipboard.service.AppManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.ServiceConfig;
import flipboard.toolbox.usage.UsageEvent;

import kotlin.jvm.functions.Function0;

import app.ads2.LinkOpener;

import res.Drawables;
import res.Strings;

import kotlin.Unit;

import app.android.util.BottomSheetUtil;

public class FLWebChromeClient extends WebChromeClient {

    /**
     * Context passed to LinkOpener.canOpen; null when built with the no-argument constructor.
     */
    private String baseUrl;
	/**
	 * Item passed to LinkOpener for both the check and the open; may be null.
	 */
	private FeedItem feedItem;

    public FLWebChromeClient() {
        this(null, null);
    }

	protected FLWebChromeClient(String baseUrl, FeedItem feedItem) {
		this.feedItem = feedItem;
		this.baseUrl = baseUrl;
	}

    @Override
    public Bitmap getDefaultVideoPoster() {
        Bitmap bitmap = super.getDefaultVideoPoster();
        // Decodes the bundled default poster drawable only when WebView supplies no poster.
        if (bitmap == null) {
            return BitmapFactory.decodeResource(AppManager.requireInstance().getAppResources(), Drawables.default_video_poster);
        }
        return bitmap;
    }

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		// Logs only ERROR-level messages, and only when the current user's uid is in the
		// configured debug-user list, so a current user must exist. Every message still goes on to
		// the base class.
		if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR && ServiceConfig.current().getDebugUsers().contains(AppManager.requireInstance().getCurrentUser().uid)) {
			final String wrappingException = String.format("FLWebChromeClient - onConsoleMessage - %s", consoleMessage.message());
			FirebaseCrashlytics.getInstance().log(wrappingException);
		}
		return super.onConsoleMessage(consoleMessage);
	}

	private void handleUrl(String url, final Context context, final WebView webView) {
		// With the in-app browser on, mailto links go to a mail app. Links that LinkOpener accepts
		// open through it, with loading in this WebView as the fallback. Anything else goes to
		// FlipboardUrlHandler first and loads inline if unclaimed. With the setting off, every URL
		// goes to an external ACTION_VIEW activity.
		if (MemoryCache.useInAppBrowser()) {
			if (url.startsWith("mailto:")) {
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse(url));
                // If no app can take ACTION_SENDTO, an error toast is shown instead, which needs
                // the context to be a BaseActivity.
                if (BottomSheetUtil.isIntentResolvable(context, emailIntent)) {
                    context.startActivity(emailIntent);
                } else {
                    ((BaseActivity) context).getToaster().showError(context.getString(Strings.no_email_app));
                }
            } else if (LinkOpener.canOpen(url, false, baseUrl, feedItem, false, false, false, false)) {
			    LinkOpener.open(url, context, null, feedItem, "", false, false, new Function0<Unit>() {

                    @Override
                    public Unit invoke() {
                        // Fallback run by LinkOpener: the link loads in the same WebView instead
                        // of a new window.
                        webView.loadUrl(url);
                        return null;
                    }
                });
            } else {
                // A false result means no handler claimed the URL, so it loads inline.
                if (!FlipboardUrlHandler.handleUrl(context, Uri.parse(url), "articleDetailView", null)) {
                    webView.loadUrl(url);
                }
            }
		} else {
			Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(linkIntent);
            } catch (ActivityNotFoundException ignored) {
                // no installed app handles this link
            }
		}
    }

	@Override
	public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		boolean handledCreateWindow = false;
        // The hit-test extra is the link URL when the user tapped an anchor. Without a hit-test
        // result this returns false and no window is created.
        WebView.HitTestResult result = webView.getHitTestResult();
		if (result != null) {
            String url = result.getExtra();
            if (url != null) {
                  handleUrl(url, webView.getContext(), webView);
			} else {
                // WebView sometimes fails to provide the URL,
                // but if we create a dummy WebView, we can get the URL instead
				WebView dummyWebView = new WebView(webView.getContext());
                // The dummy view is handed to WebView as the new window. Its first navigation is
                // intercepted and routed through handleUrl with the original WebView, and the
                // dummy is then destroyed, so it never loads the page itself.
                dummyWebView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        handleUrl(url, webView.getContext(), webView);
						view.destroy();
						return true;
					}
				});
                // resultMsg carries the transport WebView waits on; sending it completes window
                // creation with the dummy view.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(dummyWebView);
				resultMsg.sendToTarget();
			}
			handledCreateWindow = true;
		}
		return handledCreateWindow;
	}

	private static boolean isTrustedUrl(String url) {
		// Returns false for a null URL or one without a host. Otherwise it matches the domain
		// exactly or any of its subdomains; a host that only starts with the domain does not
		// match.
		final Uri uri = url != null ? Uri.parse(url) : null;
		final String host = uri != null ? uri.getHost() : null;
		return host != null && (host.equals("app-domain.example") || host.endsWith(".app-domain.example"));
	}

	private static void reportBlockedDialog(String url, String type){
		// strip the query parameters from the URL
		String filteredUrl = url != null ? url.split("\\?")[0] : null;
		// Records a block/alert usage event holding the URL cut before its first '?' (path?a=1
		// becomes path) and the dialog type.
		UsageEvent event = UsageEvent.create(UsageEvent.EventAction.block, UsageEvent.EventCategory.alert);
		event.set(UsageEvent.CommonEventData.url, filteredUrl);
		event.set(UsageEvent.CommonEventData.display_style, type);
		event.submit();
	}

	/**
	 * Blocks all web alerts unless they come from the app's own domain.
	 */
	@Override
	public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
		if (isTrustedUrl(url)) {
			return super.onJsAlert(webView, url, message, result);
		} else {
			reportBlockedDialog(url, "alert");
			// Cancelling lets the page's script continue as if the dialog were dismissed.
			// Returning true tells WebView that this client handled it, so no dialog appears.
			result.cancel();
			return true;
		}
	}

	/**
	 * Blocks all web confirmations unless they come from the app's own domain.
	 */
	@Override
	public boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
		if (isTrustedUrl(url)) {
			return super.onJsConfirm(webView, url, message, result);
		} else {
			reportBlockedDialog(url, "confirm");
			// Same handling as onJsAlert: report the block, cancel, and claim the event.
			result.cancel();
			return true;
		}
	}

	/**
	 * Blocks all web prompts unless they come from the app's own domain.
	 */
	@Override
	public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult result) {
		if (isTrustedUrl(url)) {
			return super.onJsPrompt(webView, url, message, defaultValue, result);
		} else {
			reportBlockedDialog(url, "prompt");
			// A cancelled prompt hands the script no value.
			result.cancel();
			return true;
		}
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// Lets the base class process the request, then at once reports the custom view as hidden
		// through the callback.
		super.onShowCustomView(view, callback);
		callback.onCustomViewHidden();
	}
}
