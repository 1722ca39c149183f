// Stand-in for GoldenGate's JavaScript bridge base class: holds the WebView and a JSON serializer (app-wide via setJsonSerializer, org.json based by default) for subclasses that talk to page JavaScript.
package com.flipboard.goldengate;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Collection;
import java.util.Map;

public class JavascriptBridge {
    private static JsonSerializer defaultSerializer = new OrgJsonSerializer();

    protected final WebView webView;
    private final JsonSerializer jsonSerializer;

    public JavascriptBridge(WebView webView) {
        this(webView, null);
    }

    public JavascriptBridge(WebView webView, JsonSerializer jsonSerializer) {
        this.webView = webView;
        this.jsonSerializer = jsonSerializer;
    }

    /** Sets the serializer used by every bridge created without its own. */
    public static void setJsonSerializer(JsonSerializer serializer) {
        defaultSerializer = serializer != null ? serializer : new OrgJsonSerializer();
    }

    private JsonSerializer serializer() {
        return jsonSerializer != null ? jsonSerializer : defaultSerializer;
    }

    protected String toJson(Object value) {
        return serializer().toJson(value);
    }

    protected <T> T fromJson(String json, Class<T> type) {
        return serializer().fromJson(json, type);
    }

    /** Handles null, strings, numbers, booleans, maps and collections. */
    static final class OrgJsonSerializer implements JsonSerializer {
        @Override
        public String toJson(Object value) {
            if (value == null) return "null";
            if (value instanceof String) return JSONObject.quote((String) value);
            if (value instanceof Map) return new JSONObject((Map<?, ?>) value).toString();
            if (value instanceof Collection) return new JSONArray((Collection<?>) value).toString();
            Object wrapped = JSONObject.wrap(value);
            return wrapped == null ? JSONObject.quote(value.toString()) : wrapped.toString();
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T fromJson(String json, Class<T> type) {
            if (json == null) return null;
            try {
                Object v = new JSONTokener(json).nextValue();
                if (v == JSONObject.NULL) return null;
                if (type == String.class) return (T) v.toString();
                if (v instanceof Number) {
                    Number n = (Number) v;
                    if (type == Integer.class || type == int.class) return (T) Integer.valueOf(n.intValue());
                    if (type == Long.class || type == long.class) return (T) Long.valueOf(n.longValue());
                    if (type == Double.class || type == double.class) return (T) Double.valueOf(n.doubleValue());
                    if (type == Float.class || type == float.class) return (T) Float.valueOf(n.floatValue());
                }
                return type.cast(v);
            } catch (JSONException | ClassCastException e) {
                return null;
            }
        }
    }
}
