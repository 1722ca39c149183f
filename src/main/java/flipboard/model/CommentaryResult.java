/*
 * Carries recent activity for feed items: each Item holds counts, a commentary list with nested
 * replies, metrics and stats. removeComment searches the nested replies and decrements
 * commentCount for each removal. hasChanged compares counts, list references and stats, and
 * withActivity merges this item's comments into another item by id.
 */
package flipboard.model;

import flipboard.model.flapresponse.CommentaryStats;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import flipboard.model.BaseFavorites;

/**
 * Represents a list of recent activity events (comments, shares, likes, etc.) on a FeedItem.
 */
public class CommentaryResult extends FlapObjectResult {

    public List<Item> items;

    /**
     * Only the first item's profile metrics are used; returns null when there are no items.
     */
    public List<Metric> getProfileMetrics() {
        if (items != null && !items.isEmpty()) {
            Item item = items.get(0);
            return item.profileMetrics;
        }
        return null;
    }

    public static class Item extends BaseFavorites {
        public List<Commentary> commentary;

        public List<String> metrics;
        public List<Metric> profileMetrics;

        public FeedItem item;

        public CommentaryStats global;

        public int commentCount;
        public int shareCount;
        public int likeCount;
        public int genericCount;
        public int authorFollowerCount;

        public String id;

        public int subscribersCount;

        public String commentsPageKey;
        public String likesPageKey;
        public String sharesPageKey;

        public long ttl;

        public static Item make() {
            Item s = new Item();
            s.commentary = new ArrayList<>();
            return s;
        }

        public boolean anyActivity() {
            // Requires a non-null commentary list, which make provides.
            return commentCount + likeCount + shareCount + genericCount > 0 || commentary.size() > 0;
        }

        public int getCountForType(@SocialMetricType String type) {
            // Only the three TYPE_ constants are accepted; genericCount has no type, and any other
            // string throws.
            switch (type) {
                case TYPE_COMMENT:
                    return commentCount;
                case TYPE_LIKE:
                    return likeCount;
                case TYPE_SHARE:
                    return shareCount;
                default:
                    throw new IllegalArgumentException("Invalid type - " + type);
            }
        }

        public boolean hasChanged(Item newItem) {
            // The metric lists are compared by reference, so an equal list held as a separate
            // object counts as changed.
            if (commentCount != newItem.commentCount
                    || likeCount != newItem.likeCount
                    || shareCount != newItem.shareCount
                    || genericCount != newItem.genericCount
                    || metrics != newItem.metrics
                    || profileMetrics != newItem.profileMetrics) {
                return true;
            }
            if (!CommentaryStats.areEqual(global, newItem.global)) {
                return true;
            }
            return false;
        }

        public void removeComment(Commentary remove) {
            // A top-level match is removed and the search stops; otherwise the replies of every
            // top-level comment are searched, and each successful removal at any depth decrements
            // commentCount.
            if (commentary.remove(remove)) {
                commentCount--;
            } else {
                // comments can be nested
                for (Commentary c : commentary) {
                    recursiveRemoveComment(remove, c);
                }
            }
        }

        private void recursiveRemoveComment(Commentary remove, Commentary parent) {
            if (parent.referredByItems == null) {
                return;
            }
            // The search descends into deeper replies only when this level has no match, so a
            // found comment is not searched for further down the same branch.
            if (parent.referredByItems.remove(remove)) {
                commentCount--;
            } else {
                for (Commentary check : parent.referredByItems) {
                    recursiveRemoveComment(remove, check);
                }
            }
        }

        public Item withActivity(Item target) {
            // Seeds the id set with the target's existing comments, so only new ids are appended,
            // in this item's order; the target is modified and returned. Example: target ids a,b
            // and this item's ids b,c leave the target with a,b,c.
            Set<String> deDup = new HashSet<>(target.commentary.size());
            for (Commentary d : target.commentary) {
                deDup.add(d.id);
            }
            for (Commentary d : commentary) {
                if (deDup.add(d.id)) { // don't add if already exists
                    target.commentary.add(d);
                }
            }
            return target;
        }
    }

    public static final String TYPE_LIKE = "likes";
    public static final String TYPE_COMMENT = "comments";
    public static final String TYPE_SHARE = "shares";

    /**
     * A source-retention marker for parameters that should hold one of the TYPE_ constants; it
     * adds no runtime check.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SocialMetricType {}
}
