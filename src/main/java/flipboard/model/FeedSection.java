/*
 * Holds a feed section's server data: identity, author, images, reasons, magazine settings and
 * flags, with subsections as TopicInfo entries. The SerializedName annotation ties it to Gson, and
 * getImage returns the image URL or null.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeedSection {
    public String remoteid;
    public String service;
    public String userid;
    public String title;
    public String description;
    public String feedType;
    public String campaignTarget;
    public String boardId;
    public String socialId;
    public String sourceURL;
    public String magazineTarget;
    public String joinTarget;
    public int followers;
    public Image mastheadLogoDark;
    public Image mastheadLogoLight;
    public Image mastheadAvatarImageLight;
    public Image image;
    public Image brick;
    public Image authorImage;
    public String authorDisplayName;
    public String partnerId;
    public String authorDescription;
    public String authorUsername;
    public Note reason;
    public Note reasonSimple;
    public String flipboard;
    public String todayFeed;
    public String contentService;
    public AdHints adhints;
    public String verifiedType;
    public boolean videoIcon;
    public Image tileImage;
    public String magazineVisibility;
    public boolean magazineContributorsCanInviteOthers;
    public Author sponsoredAuthor;
    public boolean isBlockingAuthor;
    public String type;
    public int itemCount;
    public String noContentDisplayStyle;
    public List<TopicInfo> subsections;
    public boolean enumerated;
    public boolean dynamicFeed;

    /**
     * The JSON key "private" is a Java keyword, so SerializedName binds it to the _private field.
     */
    @SerializedName("private")
    public boolean _private;

    /**
     * These defaults hold until a value is assigned: adding and sharing are allowed, membership is
     * false, and proximityRank is -1.
     */
    public boolean canAddToFlipboard = true;
    public boolean canShare = true;
    public boolean isMember = false;
    public int proximityRank = -1;
    public Author author;

    /**
     * Returns null when image is absent, and otherwise delegates to Image.getImage().
     */
    public String getImage() {
        return image == null ? null : image.getImage();
    }
}
