/*
 * Mention of an id at the text positions in textLoc, with type starting as user.
 */
package flipboard.model;

import flipboard.model.BaseFavorites;

public class MentionLink extends BaseFavorites {
    public String id;
    public int[] textLoc;
    public String type = "user";

    public MentionLink(String id, int[] textLoc) {
        this.id = id;
        this.textLoc = textLoc;
    }
}
