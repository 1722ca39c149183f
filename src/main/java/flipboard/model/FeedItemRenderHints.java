package flipboard.model;

import flipboard.model.BaseFavorites;

/* Represents hint data we get from the server that inform us how we should render the data. */
public class FeedItemRenderHints extends BaseFavorites {

    /**
     * Candidate values of preferredLayoutStyle. The comparison is by string, so these must equal
     * the hint values exactly.
     */
    public static final String PREFFERED_LAYOUT_STYLE_EQUAL_STACK = "equalStack";
    public static final String PREFFERED_LAYOUT_STYLE_DISCO_MOD = "discoveryModule";

    public static final String PREFERRED_LAYOUT_STYLE_FOUR_UP_GRID = "fourUpGrid";
    public static final String PREFERRED_LAYOUT_STYLE_THREE_UP_COVER = "threeUpCover";
    public static final String PREFERRED_LAYOUT_STYLE_CAROUSEL = "carousel";

    // Preferred layout style hint.
    public String preferredLayoutStyle;

    // Header image of the card, if any.
    public Image headerImage;

    // Subtitle of the card.
    public String subtitle;

}
