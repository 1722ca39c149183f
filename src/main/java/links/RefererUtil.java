package links;

import android.net.Uri;

import flipboard.model.ValidClickableItem;
import flipboard.service.ServiceConfig;

/** Builds the Referer header web views send, from the server's WebViewRefererString format. */
public class RefererUtil {

    public static String fromItem(ValidClickableItem<?> item) {
        return fromUrl(item.getSourceUrl());
    }

    public static String fromUrl(String url) {
        String format = ServiceConfig.getInstance().getWebViewRefererString();
        return String.format(format, Uri.encode(url));
    }
}
