/*
 * Holds one activity entry as parsed from the server's JSON, with string-based type checks and
 * lookups of its author and magazine links. The vote state is private, so readers go through
 * getCommentVoteState, which maps an unset vote to NONE.
 */
package flipboard.model;

import java.util.List;

/** A single activity entry (comment, share, like, contributor...) on an item or a magazine. */
public class Commentary extends BaseFavorites {

    public enum CommentVote {
        UP, DOWN, NONE
    }

    public String id;
    public String type;
    public String text;
    public String userid;
    public String service;
    public String authorDisplayName;
    public String authorUsername;
    public String authorDescription;
    public Image authorImage;
    public long dateCreated;
    public List<FeedSectionLink> sectionLinks;
    public List<Commentary> referredByItems;
    public String parentCommentId;
    public int commentCount;
    public boolean canDelete;
    public boolean hidden;
    public boolean isResponse;
    private CommentVote userVoteState;

    /**
     * Putting the constant first means a null type gives false instead of throwing; the same holds
     * for the other two type checks.
     */
    public boolean isComment() {
        return "comment".equals(type);
    }

    public boolean isShare() {
        return "share".equals(type);
    }

    public boolean isFacepile() {
        return "facepile".equals(type);
    }

    public CommentVote getCommentVoteState() {
        return userVoteState != null ? userVoteState : CommentVote.NONE;
    }

    public void setUserVoteState(CommentVote vote) {
        userVoteState = vote;
    }

    public FeedSectionLink findAuthorSectionLink() {
        return findSectionLink(FeedSectionLink.TYPE_AUTHOR);
    }

    public FeedSectionLink findMagazineSectionLink() {
        return findSectionLink(FeedSectionLink.TYPE_MAGAZINE);
    }

    /**
     * Returns the first link of the given type in list order. It returns null when the list is
     * null or empty, or holds no link of that type.
     */
    private FeedSectionLink findSectionLink(String linkType) {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (link.isType(linkType)) {
                    return link;
                }
            }
        }
        return null;
    }
}
