/*
 * Shortening response whose getLongUrl reads meta.url, returning null when meta is absent.
 */
package flipboard.model.flapresponse;

import flipboard.model.BaseFavorites;

public class ShortenURLResponse extends FlipboardBaseResponse {
    public Meta meta;
    public String result;

    public static class Meta extends BaseFavorites {
        public String url;
    }

    public String getLongUrl() {
        if (meta != null) {
            return meta.url;
        }
        return null;
    }
}
