/*
 * Builds the short activity summary for a feed item, such as likes, comments, shares and a
 * service-specific count, and also supplies the texts for like, share and account actions.
 * getActivityCountsText walks the item and each of its cross posts. accumulateCounts turns every
 * positive count into a label key of the form singular/plural, chosen from that post's service
 * config, and adds it to an ordered map, so posts whose labels match merge into one entry. Each
 * entry is then rendered with the singular or plural half of its key, and the entries are joined
 * with a separator. The other public methods map a service's like or share action type to string
 * resources, falling back to the plain like or share strings.
 */
package flipboard.gui;

import android.content.Context;

import app.android.util.MessageFormatter;

import app.res3.StringRes;

import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityCountsText {
    /**
     * Adds one post's four counts to the shared map, using labels from the post's own service
     * config. Zero or negative counts are skipped, so they never create an entry.
     */
    private static void accumulateCounts(Context context, HashMap<String, Integer> counts, String serviceId, CommentaryResult.Item commentary) {
        ConfigService configService = FlipboardManager.requireInstance().getConfigService(serviceId);
        if (commentary.likeCount > 0) {
            String likeCountText = getLikeCountLabel(context, configService);
            // The like label can be null when the service hides likes; addCount then drops the
            // count.
            addCount(counts, likeCountText, commentary.likeCount);
        }

        if (commentary.commentCount > 0) {
            String commentCountKey = getCommentCountLabel(context, configService);
            addCount(counts, commentCountKey, commentary.commentCount);
        }

        if (commentary.shareCount > 0) {
            String shareCountLabel = getShareCountLabel(context, configService);
            addCount(counts, shareCountLabel, commentary.shareCount);
        }

        if (commentary.genericCount > 0) {
            String genericCountLabel = getGenericCountLabel(context, configService);
            addCount(counts, genericCountLabel, commentary.genericCount);
        }
    }

    /**
     * Sums into an existing entry when the same label was already added. For example, 3 likes on
     * the item plus 2 on a cross post with the same like label gives one entry of 5. A null label
     * or a count of zero or less leaves the map unchanged.
     */
    private static void addCount(HashMap<String, Integer> counts, String label, int countToAdd) {
        if (label != null && countToAdd > 0) {
            Integer currentCount = counts.get(label);
            counts.put(label, currentCount != null ? countToAdd + currentCount : countToAdd);
        }
    }

    /**
     * This method calculates the counts for the given {@link FeedItem} and its cross posts,
     * formats, and concats them into a string ready to be set on a TextView.
     */
    public static String getActivityCountsText(Context context, FeedItem feedItem) {
        // A LinkedHashMap keeps insertion order, so the text lists entries in the order first
        // seen: the main item's likes, comments, shares and generic count, then any new labels
        // from cross posts.
        HashMap<String, Integer> counts = new LinkedHashMap<>();

        accumulateCounts(context, counts, feedItem.getService(), feedItem.getCommentary());
        // Cross posts are optional; without them only the main item's counts appear.
        if (feedItem.getCrossPosts() != null) {
            for (FeedItem crossPost : feedItem.getCrossPosts()) {
                accumulateCounts(context, counts, crossPost.getService(), crossPost.getCommentary());
            }
        }

        if (counts.isEmpty()) {
            // No positive count on any post yields an empty string rather than a dangling
            // separator.
            return "";
        } else {
            StringBuilder str = new StringBuilder();
            for (Map.Entry<String, Integer> item : counts.entrySet()) {
                if (str.length() > 0) {
                    // The separator goes before every entry except the first.
                    str.append(context.getString(StringRes.activity_counts_separator));
                }

                // Keys have the form "singular/plural"
                String key = item.getKey();
                int value = item.getValue();

                int firstSlash = key.indexOf('/');
                if (firstSlash >= 0) {
                    String keyPart;

                    // Exactly 1 picks the singular half, and any other total picks the plural
                    // half. For a key "%d like/%d likes" and a value of 5, the text after the
                    // slash is formatted with 5.
                    if (value == 1) {
                        keyPart = key.substring(0, firstSlash);
                    } else {
                        keyPart = key.substring(firstSlash + 1);
                    }

                    str.append(MessageFormatter.format(keyPart, value));
                } else {
                    // A key without a slash is only logged and contributes no count text.
                    FlipboardManager.requireInstance().getLogger().warn("invalid activity counts key format: %s", key);
                }
            }
            return str.toString();
        }
    }

    private static String getCommentCountLabel(Context context, ConfigService service) {
        return MessageFormatter.format("%s/%s", context.getResources().getString(StringRes.comment_count_singular), context.getResources().getString(StringRes.comment_count_plural));
    }

    /**
     * Builds "%d singular/%d plural" from the service's own item words, so the value can later be
     * formatted into either half. If either word is missing it returns null, and the generic count
     * is dropped.
     */
    private static String getGenericCountLabel(Context context, ConfigService service) {
        String singularGenericItemString = service.singularGenericItemString();
        String pluralGenericItemString = service.pluralGenericItemString();

        if (singularGenericItemString != null && pluralGenericItemString != null) {
            return "%d " + singularGenericItemString + "/%d " + pluralGenericItemString;
        } else {
            return null;
        }
    }

    private static String getLikeCountLabel(Context context, ConfigService service) {
        // Services that hide likes get no label, which suppresses their like count entirely.
        if (service.hideLikesInSocialCard) {
            return null;
        }

        String likeActionLabel = null;

        if (service.likeActionType != null) {
            if (service.likeActionType.equals("favorite")) {
                likeActionLabel = MessageFormatter.format("%s/%s",
                        context.getResources().getString(StringRes.favorite_count_singular),
                        context.getResources().getString(StringRes.favorite_count_plural));
            } else if (service.likeActionType.equals("plusOne")) {
                // Plus-one uses the same resource for both halves, so the text does not change
                // with the count.
                likeActionLabel = MessageFormatter.format("%s/%s",
                        context.getResources().getString(StringRes.plus_one_count),
                        context.getResources().getString(StringRes.plus_one_count));
            }
        }

        // Unknown or missing action types, including "star", fall back to the plain like wording.
        if (likeActionLabel == null) {
            likeActionLabel = MessageFormatter.format("%s/%s",
                    context.getResources().getString(StringRes.like_count_singular),
                    context.getResources().getString(StringRes.like_count_plural));
        }

        return likeActionLabel;
    }

    /**
     * Same scheme as the generic label: both share words are needed, otherwise null and the share
     * count is dropped.
     */
    private static String getShareCountLabel(Context context, ConfigService service) {
        String shareLabel = null;

        String singularShareItemString = service.singularShareItemString();
        String pluralShareItemString = service.pluralShareItemString();

        if (singularShareItemString != null && pluralShareItemString != null) {
            shareLabel = "%d " + singularShareItemString + "/%d " + pluralShareItemString;
        }

        return shareLabel;
    }

    public static String getLikeActionName(Context context, ConfigService service) {
        String name;

        // The null check is needed because a switch on a null String throws a
        // NullPointerException; a null type gets the same like name as the default branch.
        if (service.likeActionType != null) {
            switch (service.likeActionType) {
                case "plusOne":
                    name = context.getString(StringRes.plus_one_action_name);
                    break;
                case "star":
                    name = context.getString(StringRes.star_action_name);
                    break;
                case "favorite":
                    name = context.getString(StringRes.favorite_action_name);
                    break;
                default:
                    name = context.getString(StringRes.like_action_name);
                    break;
            }
        } else {
            name = context.getString(StringRes.like_action_name);
        }
        return name;
    }

    /**
     * Picks the liked or not-liked variant of the label for the service's action type. Unknown or
     * null types use the plain like pair.
     */
    public static String getLikeActionLabel(Context context, ConfigService service, boolean liked) {
        int labelRes;

        if (service.likeActionType != null) {
            switch (service.likeActionType) {
                case "plusOne":
                    labelRes = liked ? StringRes.plus_one_label_liked : StringRes.plus_one_label;
                    break;
                case "star":
                    labelRes = liked ? StringRes.star_label_liked : StringRes.star_label;
                    break;
                case "favorite":
                    labelRes = liked ? StringRes.favorite_label_liked : StringRes.favorite_label;
                    break;
                default:
                    labelRes = liked ? StringRes.like_label_liked : StringRes.like_label;
                    break;
            }
        } else {
            labelRes = liked ? StringRes.like_label_liked : StringRes.like_label;
        }

        return context.getString(labelRes);
    }

    public static String getAccountPrompt(Context context, ConfigService service) {
        String template = context.getString(StringRes.account_prompt);
        // The account prompt template is filled with the service's display name.
        return MessageFormatter.format(template, service.getName());
    }

    public static String getLikeActionPrompt(Context context, ConfigService service) {
        String promptResult = null;

        // Only plusOne, star and favorite have their own prompt. Any other type leaves promptRes
        // null, and the plain like prompt is used instead.
        if (service.likeActionType != null) {
            String promptRes = null;

            switch (service.likeActionType) {
                case "plusOne":
                    promptRes = context.getString(StringRes.plus_one_prompt);
                    break;
                case "star":
                    promptRes = context.getString(StringRes.star_prompt);
                    break;
                case "favorite":
                    promptRes = context.getString(StringRes.favorite_prompt);
                    break;
            }

            if (promptRes != null) {
                promptResult = promptRes;
            }
        }

        if (promptResult == null) {
            promptResult = context.getString(StringRes.like_prompt);
        }

        // Whichever prompt was chosen is filled with the service's display name.
        return MessageFormatter.format(promptResult, service.getName());
    }

    /**
     * Maps reblog, repost and retweet to their own labels; any other or null type uses the plain
     * share label.
     */
    public static String getShareActionLabel(Context context, ConfigService service) {
        int labelRes;

        if (service.shareActionType != null) {
            switch (service.shareActionType) {
                case "reblog":
                    labelRes = StringRes.reblog_label;
                    break;
                case "repost":
                    labelRes = StringRes.repost_label;
                    break;
                case "retweet":
                    labelRes = StringRes.retweet_label;
                    break;
                default:
                    labelRes = StringRes.share_label;
                    break;
            }
        } else {
            labelRes = StringRes.share_label;
        }

        return context.getString(labelRes);
    }
}
