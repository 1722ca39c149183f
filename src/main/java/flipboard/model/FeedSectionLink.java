/*
 * Holds one section link read from JSON, with TYPE_ constants that the string field type is
 * checked against. getImage picks an image URL and prefers the plain imageURL string over the
 * nested Image object. equals treats two links as the same when both type and remoteid match,
 * ignoring case. isType and the helpers built on it match type with case. The source-only Type
 * annotation marks the parameter of isType as one of the TYPE_ constants.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import flipboard.model.BaseFavorites;

public class FeedSectionLink extends BaseFavorites {

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {

    }

    public static final String TYPE_MAGAZINE = "magazine";
    public static final String TYPE_AUTHOR = "author";
    public static final String TYPE_PROFILE = "profile";
    public static final String TYPE_BOARD = "board";
    public static final String TYPE_TEXT_LINK = "textLink";
    public static final String TYPE_LINK = "link";
    public static final String TYPE_MORE_STORIES = "moreStories";
    public static final String TYPE_MORE_STORIES_USER = "moreStoriesUser";
    public static final String TYPE_TOPIC = "topic";
    public static final String TYPE_COMMUNITY = "community";
    public static final String TYPE_SUBSECTION = "subsection";

    public static final String LINK_TYPE_FEATURE = "feature";

    public String title;

    public String description;

    public String verifiedType;

    public String subhead;

    public String feedType;

    public String remoteid;

    public String shortSummary;

    public String type;

    public String sourceURL;

    public String imageURL;

    public Image image;

    public String userID;

    public String username;

    public String authorUsername;

    public String authorDisplayName;

    public Image authorImage;

    /**
     * Gson maps the JSON key private to this field, because private is a Java keyword and cannot
     * be a field name.
     */
    @SerializedName("private")
    public boolean _private;

    public String service;

    public String linkType;

    public boolean isFollowingAuthor;

    public String referringText;

    public int[] referringTextLoc;

    public String topicTag;

    /**
     * Starts as true, so a link built without this value set counts as one that can be added.
     */
    public boolean canAddToFlipboard = true;

    /**
     * Returns imageURL when it is non-null, else the nested image's URL, else null; an empty
     * imageURL string still wins over image.
     */
    public String getImage() {
        if (imageURL != null) {
            return imageURL;
        }

        if (image != null) {
            return image.getImage();
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FeedSectionLink)) {
            return false;
        }

        FeedSectionLink sectionLink = (FeedSectionLink) o;

        // A link whose own type or remoteid is null never equals another object, even one with the
        // same null fields; it still equals itself through the identity check above.
        return type != null && remoteid != null && type.equalsIgnoreCase(sectionLink.type) && remoteid.equalsIgnoreCase
                (sectionLink.remoteid);
    }

    /**
     * The comparison keeps case, unlike equals: a type of Topic fails isTopic here but still
     * counts as matching topic in equals.
     */
    public boolean isType(@Type String t) {
        return type != null && type.equals(t);
    }

    public boolean isTopic() {
        return isType(TYPE_TOPIC);
    }

    public boolean isProfile() {
        return isType(TYPE_PROFILE);
    }

    public boolean isMagazine() {
        return isType(TYPE_MAGAZINE);
    }

    public boolean isAuthor() {
        return isType(TYPE_AUTHOR);
    }
}
