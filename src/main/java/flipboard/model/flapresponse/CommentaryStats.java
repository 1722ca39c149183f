/*
 * Like, comment and share counters with a null-tolerant static comparison.
 */
package flipboard.model.flapresponse;

import flipboard.model.BaseFavorites;

public class CommentaryStats extends BaseFavorites {
    public int likeCount;
    public int commentCount;
    public int shareCount;

    /**
     * Two nulls are equal through the identity check, one null is not, and otherwise all three
     * counts must match.
     */
    public static boolean areEqual(CommentaryStats s1, CommentaryStats s2) {
        if (s1 == s2) {
            return true;
        }

        if (s1 == null || s2 == null) {
            return false;
        }

        return s1.likeCount == s2.likeCount &&
                s1.commentCount == s2.commentCount &&
                s1.shareCount == s2.shareCount;
    }
}
