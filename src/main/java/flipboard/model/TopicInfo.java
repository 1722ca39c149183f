/*
 * Holds a topic or magazine entry with its children and subsections, and can be built from several
 * section types or from raw ids. isTopic and isMagazine check feedType and leave out the search
 * entry that isQuasiTopic finds by remoteid. equals and hashCode use the same nine fields, so
 * isFromBranch, isSelected, tileImage, socialId, author and followersFormatted do not affect
 * equality.
 */
package flipboard.model;

import java.util.List;
import java.util.Objects;

import flipboard.model.BaseFavorites;

public class TopicInfo extends BaseFavorites {
    public static final String CUSTOMIZATION_TYPE_NONE = "none";

    public String service;
    public String title;
    public String remoteid;
    public String feedType;
    public Image tileImage;
    public String socialId;
    public String author;

    public long followers = -1;
    public String followersFormatted = "";

    public List<TopicInfo> children;
    public List<TopicInfo> subsections;
    public boolean preselect;
    public String customizationType;

    /**
     * Marked transient, so Java and Gson serialization skip these two flags; they are also left
     * out of equals and hashCode.
     */
    public transient boolean isFromBranch = false;
    public transient boolean isSelected;

    public TopicInfo() {
    }

    public boolean isTopic() {
        // A feedType of topic with remoteid flipboard/search does not count as a topic here, and
        // both string checks keep case.
        return "topic".equals(feedType) && !isQuasiTopic();
    }

    public boolean isMagazine() {
        return "magazine".equals(feedType) && !isQuasiTopic();
    }

    public boolean isQuasiTopic() {
        return "flipboard/search".equals(remoteid);
    }

    public TopicInfo(FeedSectionLink feedSectionLink) {
        this.service = feedSectionLink.service;
        this.title = feedSectionLink.title;
        this.remoteid = feedSectionLink.remoteid;
        this.feedType = feedSectionLink.feedType;
    }

    public TopicInfo(TocSection tocSection) {
        this.service = tocSection.getService();
        this.title = tocSection.getTitle();
        this.remoteid = tocSection.getRemoteid();
        this.feedType = tocSection.getFeedType();
        this.tileImage = tocSection.getImage();
    }

    public TopicInfo(FeedSection feedSection) {
        this.service = feedSection.service;
        this.title = feedSection.title;
        this.remoteid = feedSection.remoteid;
        this.feedType = feedSection.feedType;
        // Reads feedSection.author without a null check, so the section must have an author.
        this.author = feedSection.author.authorDisplayName;
        this.tileImage = feedSection.tileImage;
        this.socialId = feedSection.socialId;
    }

    public TopicInfo(String remoteid, String title, String service, String feedType) {
        this.remoteid = remoteid;
        this.title = title;
        this.feedType = feedType;
        this.service = service;
    }

    public TopicInfo(String remoteid, String title, boolean isFromBranch) {
        this.remoteid = remoteid;
        this.title = title;
        // Leaves feedType and service null, so both isTopic and isMagazine return false for such
        // entries.
        this.feedType = null;
        this.service = null;
        this.isFromBranch = isFromBranch;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // TopicInfo.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TopicInfo topicInfo = (TopicInfo) o;
        // followers is a long, so Objects.equals boxes both values and compares them by value.
        return Objects.equals(followers, topicInfo.followers) &&
               preselect == topicInfo.preselect &&
               Objects.equals(service, topicInfo.service) &&
               Objects.equals(title, topicInfo.title) &&
               Objects.equals(remoteid, topicInfo.remoteid) &&
               Objects.equals(feedType, topicInfo.feedType) &&
               Objects.equals(children, topicInfo.children) &&
               Objects.equals(subsections, topicInfo.subsections) &&
               Objects.equals(customizationType, topicInfo.customizationType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                service, title, remoteid, feedType, followers,
                children, subsections, preselect, customizationType
        );
    }
}
