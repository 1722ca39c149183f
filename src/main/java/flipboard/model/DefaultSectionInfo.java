package flipboard.model;

/** One entry of the server's list of default sections for a language. */
public class DefaultSectionInfo extends BaseFavorites {
    public String remoteid;
    public String title;
    public String imageURL;
}
