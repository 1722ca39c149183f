package helper;

import android.text.TextUtils;

import flipboard.model.FeedItem;

/** Builds the text a comment box starts with when the service pre-fills shares: the item's title followed by its link. */
public final class ShareTextHelper {
    private ShareTextHelper() {
    }

    public static String buildShareText(FeedItem item) {
        if (item == null) {
            return "";
        }
        String title = item.getTitle();
        String url = item.getSourceURL();
        if (TextUtils.isEmpty(url)) {
            return title != null ? title : "";
        }
        return TextUtils.isEmpty(title) ? url : title + " " + url;
    }
}
