package flipboard.model;

import flipboard.model.BaseFavorites;

/**
 * Feed article model
 */
public class FeedArticle extends BaseFavorites {

    /**
     * Source url
     */
    public String url;

    /**
     * Spelled partnerID here, unlike FeedSection.partnerId; name-based mapping treats them as
     * different keys.
     */
    public String partnerID;

}
