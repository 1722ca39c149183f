/*
 * Sends commands and queries from Java into a page's script and brings query results back
 * asynchronously. Each query takes a fresh receiver id, registers its callback under that id in
 * the JavascriptResultBridge, then evaluates script that posts {receiver, result} JSON to the
 * Flipmag interface. onResult finds and removes the callback by id and passes on the result text,
 * which the query parses into an Integer. Both constructors run init, which installs the interface
 * before any query can be made. Commands such as page flips send no reply.
 */
package flipboard.gui.item;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.flipboard.goldengate.Callback;
import com.flipboard.goldengate.JavascriptBridge;
import com.flipboard.goldengate.JsonSerializer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class FlipmagBridge extends JavascriptBridge implements FlipmagDetailView.FlipmagBridgeCallbacks {
    private JavascriptResultBridge resultBridge;
    /**
     * incrementAndGet yields 1, 2, 3 and so on, so ids never repeat within one bridge, even across
     * threads.
     */
    private AtomicLong receiverIds;

    public FlipmagBridge(WebView webView) {
        super(webView);
        init();
    }

    public FlipmagBridge(WebView webView, JsonSerializer bridgeConfig) {
        super(webView, bridgeConfig);
        init();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void evaluateJavascript(String javascript) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The return value is ignored (null callback); results come back only through the
            // Flipmag interface.
            webView.evaluateJavascript(javascript, null);
        } else {
            // pre-KitKat WebViews need the javascript to be loaded via an URL
            webView.loadUrl("javascript:" + javascript);
        }
    }

    private void init() {
        resultBridge = new JavascriptResultBridge();
        receiverIds = new AtomicLong();

        // Exposes resultBridge to page scripts as the global Flipmag, so script can call its
        // @JavascriptInterface onResult.
        webView.addJavascriptInterface(resultBridge, "Flipmag");
        // Defines a global helper that builds a function which posts its argument to
        // Flipmag.onResult under a given receiver id.
        evaluateJavascript("function GoldenGate$$CreateCallback(receiver) {"
                           + "    return function(result) {"
                           + "        Flipmag.onResult(JSON.stringify({receiver: receiver, result: JSON.stringify(result)}))"
                           + "    }"
                           + "}");
    }

    @Override
    public void didFlipToPageAtIndex(int index) {
        Map<Object, Object> parameters = new HashMap<>();
        // toJson serializes the index before it is spliced into the script call.
        evaluateJavascript("FLDidFlipToPageAtIndex(" + toJson(index) + ");");
    }

    @Override
    public void incrementPageCount() {
        Map<Object, Object> parameters = new HashMap<>();
        evaluateJavascript("FLIncrementPageCount();");
    }

    @Override
    public void getScrollHeight(final Callback<Integer> callback) {
        long receiverId = receiverIds.incrementAndGet();
        // Registration comes before evaluation, so the callback is already in the map when the
        // script posts its result.
        resultBridge.registerCallback(receiverId, new Callback<String>() {
            @Override
            public void onResult(String result) {
                // The result is encoded twice: a height of 1200 arrives as the text 1200 inside
                // the outer JSON, and fromJson parses it to the integer 1200.
                callback.onResult(fromJson(result, Integer.class));
            }
        });
        evaluateJavascript("Flipmag.onResult(JSON.stringify({receiver:" + receiverId + ", result:JSON.stringify(document.scrollingElement.scrollHeight)}));");
    }

    @Override
    public void getScrollHeightLegacy(final Callback<Integer> callback) {
        long receiverId = receiverIds.incrementAndGet();
        resultBridge.registerCallback(receiverId, new Callback<String>() {
            @Override
            public void onResult(String result) {
                callback.onResult(fromJson(result, Integer.class));
            }
        });
        // The legacy variants read document.body instead of document.scrollingElement; otherwise
        // they are identical.
        evaluateJavascript("Flipmag.onResult(JSON.stringify({receiver:" + receiverId + ", result:JSON.stringify(document.body.scrollHeight)}));");
    }

    @Override
    public void getScrollWidth(final Callback<Integer> callback) {
        long receiverId = receiverIds.incrementAndGet();
        resultBridge.registerCallback(receiverId, new Callback<String>() {
            @Override
            public void onResult(String result) {
                callback.onResult(fromJson(result, Integer.class));
            }
        });
        evaluateJavascript("Flipmag.onResult(JSON.stringify({receiver:" + receiverId + ", result:JSON.stringify(document.scrollingElement.scrollWidth)}));");
    }

    @Override
    public void getScrollWidthLegacy(final Callback<Integer> callback) {
        long receiverId = receiverIds.incrementAndGet();
        resultBridge.registerCallback(receiverId, new Callback<String>() {
            @Override
            public void onResult(String result) {
                callback.onResult(fromJson(result, Integer.class));
            }
        });
        evaluateJavascript("Flipmag.onResult(JSON.stringify({receiver:" + receiverId + ", result:JSON.stringify(document.body.scrollWidth)}));");
    }

    /**
     * Bridge object that the JavaScript calls to. It handles receiving the results.
     */
    public static final class JavascriptResultBridge {
        /**
         * Callbacks stored until their result arrives, then removed.
         */
        Map<Long, Callback<String>> callbacks = new HashMap<>();

        void registerCallback(long receiverId, Callback<String> callback) {
            // Replaces any callback already held for the same id; the query methods always pass
            // fresh ids from receiverIds.
            callbacks.put(receiverId, callback);
        }

        @JavascriptInterface
        public void onResult(String result) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // A missing or non-numeric receiver, or a missing result, throws JSONException,
                // which is printed; the callback then stays registered.
                long receiverId = jsonObject.getLong("receiver");
                String resultString = jsonObject.get("result").toString();

                // remove delivers each callback at most once; an unknown or already used id yields
                // null, and nothing runs.
                Callback<String> callback = callbacks.remove(receiverId);

                if (callback == null) {
                    // no callback is registered for this receiver
                } else {
                    callback.onResult(resultString);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
