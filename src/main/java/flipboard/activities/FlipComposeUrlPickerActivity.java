/*
 * Loads a web page in an embedded WebView, from a typed address or a search query, and flips that
 * page's current URL with a comment into the magazine named by the "remoteId" extra. Pressing
 * Enter in the address field calls loadUrlOrSearch, which decides between URL and search, starts
 * loading, and reveals the comment options and post button. The WebView callbacks drive the
 * progress bar and keep the address field showing the page that actually loaded. submitPost shares
 * webView.getUrl(), so whatever page is showing when the button is tapped is the one posted.
 */
package flipboard.activities;

import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import flipboard.gui.FLEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.FLWebChromeClient;
import flipboard.gui.FLWebView;
import flipboard.gui.TriangleView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;

import java.util.regex.Matcher;

import okhttp3.HttpUrl;

import resources.Colors;
import resources.Drawables;
import resources.Ids;
import resources.Layouts;

import app.ads2.ArticleWebViewClient;
import app.ads2.ImageManager;
import app.ads2.SocialHelper;

import app.android.util.BottomSheetUtil;

public class FlipComposeUrlPickerActivity extends FlipboardActivity {

    FLWebView webView;
    ProgressBar progressBar;
    FLEditText addressField;
    private FLTextView postButton;
    LinearLayout optionsLayout;
    private FLEditText commentField;

    private Magazine magazine;

    @Override
    public String getNavFrom() {
        return "flip_compose_web_view";
    }

    /**
     * Pinch zoom is on but the on-screen zoom buttons are hidden; the wide viewport and overview
     * mode fit pages to the screen width.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setSupportMultipleWindows(true);
        webView.setWebChromeClient(new FLWebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar.getVisibility() != View.VISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                // Progress arrives as a percentage and is multiplied by 100, so 45 becomes 4500.
                progressBar.setProgress(newProgress * 100);
            }
        });
        webView.setWebViewClient(new ArticleWebViewClient(this, null, null) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // INVISIBLE rather than GONE keeps the bar's space in the layout. The options fade
                // in only if they are not already visible, so a later page load does not replay
                // the animation. The address field is then updated to the final URL, after any
                // redirects.
                progressBar.setVisibility(View.INVISIBLE);
                if (optionsLayout.getVisibility() != View.VISIBLE) {
                    showOptions();
                }
                addressField.setText(webView.getUrl());
            }
        });
    }

    private void enablePostButton() {
        postButton.setEnabled(true);
        postButton.setBackgroundResource(Drawables.post_button_background);
        postButton.setTextColor(ContextCompat.getColor(this, Colors.post_button_text));
    }

    void loadUrlOrSearch(String urlOrSearch) {
        // if it's a URL load it directly. otherwise do a google search for it
        Matcher m = Patterns.WEB_URL.matcher(urlOrSearch);
        String url;
        if (m.find() && m.group().equals(urlOrSearch)) {
            if (!urlOrSearch.contains("://")) {
                url = String.format("http://%s", urlOrSearch);
            } else {
                url = urlOrSearch;
            }
        } else {
            url = new HttpUrl.Builder()
                    .scheme("https")
                    .host("www.google.com")
                    .addPathSegment("search")
                    .addQueryParameter("q", urlOrSearch)
                    .build()
                    .toString();
        }

        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
        progressBar.setVisibility(View.VISIBLE);
        // The address field shows the URL that was built right away; onPageFinished later replaces
        // it with the URL the WebView ended on.
        addressField.setText(url);
        showOptions();
        enablePostButton();
    }

    /**
     * Posts the WebView's live URL, not the address field text, so an edited but unsubmitted
     * address is not what gets shared.
     */
    public void submitPost() {
        String comment = commentField.getText().toString();
        SocialHelper.shareMagazine(this, magazine, webView.getUrl(), comment);
    }

    void showOptions() {
        // Alpha is reset to 0 before the view becomes visible so it does not flash at full opacity
        // before fading in over 300 ms.
        optionsLayout.setAlpha(0f);
        optionsLayout.setVisibility(View.VISIBLE);
        ViewCompat.animate(optionsLayout)
                .alpha(1f)
                .setStartDelay(100)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .withLayer()
                .start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.flip_compose_url_picker);
        addressField = findViewById(Ids.address_field);
        FLToolbar toolbar = findViewById(Ids.toolbar);
        webView = findViewById(Ids.web_view);
        progressBar = findViewById(Ids.progress_bar);
        postButton = findViewById(Ids.url_picker_post_button);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPost();
            }
        });
        optionsLayout = findViewById(Ids.comment_container);
        commentField = findViewById(Ids.comment_field);
        ImageView authorImage = findViewById(Ids.author_image);
        TriangleView triangleView = findViewById(Ids.triangle);

        setupToolbar(toolbar);
        String remoteId = getIntent().getStringExtra("remoteId");
        // Looks the magazine up only among the current user's own magazines.
        magazine = FlipboardManager.requireInstance().getCurrentUser().findMagazineByRemoteId(remoteId);
        setupWebView();
        triangleView.setFillColor(ContextCompat.getColor(this, Colors.compose_text));

        Account flipboardAccount = FlipboardManager.requireInstance().getCurrentUser().findAccount("flipboard");
        if (flipboardAccount != null) {
            ImageManager.with(this)
                    .circleCrop()
                    .load(flipboardAccount.getProfileImageUrl())
                    .placeholder(Drawables.avatar_placeholder)
                    .into(authorImage);
        }

        addressField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is always consumed, but empty input loads nothing; the keyboard is hidden
                // only after a load starts, and other keys pass through to the field.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String url = addressField.getText().toString();
                    if (url.length() != 0) {
                        loadUrlOrSearch(url);
                        BottomSheetUtil.hideSoftKeyboard(FlipComposeUrlPickerActivity.this);
                    }
                    return true;
                }
                return false;
            }
        });
    }
}
