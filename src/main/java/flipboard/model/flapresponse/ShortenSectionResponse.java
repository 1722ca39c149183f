/*
 * Shortening response adding a result string and an optional meta block; getPermalink returns
 * meta.permalink, or null when meta is absent.
 */
package flipboard.model.flapresponse;

import flipboard.model.BaseFavorites;

public class ShortenSectionResponse extends FlipboardBaseResponse {
    public String result;
    public ShortenSectionResponseMeta meta;

    public static class ShortenSectionResponseMeta extends BaseFavorites {
        public String permalink;
    }

    public String getPermalink() {
        if (meta != null) {
            return meta.permalink;
        }
        return null;
    }
}
