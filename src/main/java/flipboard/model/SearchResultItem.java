/*
 * Holds one search result as parsed from JSON. feedType is compared with the FEED_TYPE constants
 * declared here.
 */
package flipboard.model;

/** One result of a section, profile or magazine search. */
public class SearchResultItem extends BaseFavorites {

    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_PROFILE = "profile";
    public static final String FEED_TYPE_MAGAZINE = "magazine";
    public static final String FEED_TYPE_LOADING = "loading";

    /**
     * Typed as Object rather than String, so callers cannot assume the remote id arrives as a
     * string.
     */
    public Object remoteid;
    public String feedType;
    public String title;
    public String description;
    public String imageURL;
    public String service;
    public String verifiedType;
    public String userid;
    public String magazineAuthor;
    public String metricsDisplay;
    public String customizationType;
    public String categoryList;
    public String categoryTitle;
    public boolean isFavicon;
    public transient String searchTerm;
}
