/*
 * Models one drawer section entry with a feed type, author, brick, video flag and subhead, and
 * reports item type 4.
 */
package flipboard.model;

public class ConfigSection extends ContentDrawerListItemSection {
    public String feedType;
    public Author author;
    public ConfigBrick brick;
    public boolean videoIcon;
    public String subhead;

    @interface SubheadGroup {
    }

    public static final String SUBHEAD_GROUP_NONE = "";
    public static final String SUBHEAD_GROUP_PUBLISHERS = "Publishers";

    /**
     * A null subhead matches no group, because the comparison runs only when subhead is non-null.
     */
    public boolean isInSubheadGroup(@SubheadGroup String group) {
        return subhead != null && subhead.equals(group);
    }

    @Override
    public int getItemType() {
        return 4;
    }
}
