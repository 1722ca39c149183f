package flipboard.model;

import base.BaseFavorites;

/**
 * Feed article model
 */
public class FeedArticle extends BaseFavorites {

    /**
     * Source url
     */
    public String url;

    public String partnerID;

}
