/*
 * Models a content-drawer folder identified by remoteid and groupid, with its ConfigSection
 * entries serving as its children. isGroup compares groupid against one of the GROUP_ID constants.
 * getChildren builds its child list from sections once and then reuses that list.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

public class ConfigFolder extends ContentDrawerListItemBase {

    public String remoteid;

    public String groupid;

    /** Category.*/
    public String categoryTitle;

    /** Group entries of this folder. */
    public List<ConfigSection> sections;

    public @interface GroupId {
    }

    public static final String GROUP_ID_FAVORITES = "_favorites_";
    public static final String GROUP_ID_NEW = "new";
    public static final String GROUP_ID_EXPLORE_SPOTLIGHT = "exploreSpotlight";
    public static final String GROUP_ID_TV = "tv";
    public static final String GROUP_ID_PREMIUM = "premium";
    public static final String GROUP_ID_FEATURED = "featured";
    // simplified ui design
    public static final String GROUP_ID_SIMPLIFIED_UI = "simplifiedui";

    /**
     * Returns false whenever groupid is null, so a folder without a group id matches no group
     * constant.
     */
    public boolean isGroup(@GroupId String id) {
        return groupid != null && groupid.equals(id);
    }

    /**
     * Built on the first call and cached in children. A null sections gives an empty list, and
     * later changes to sections are not picked up unless children is reset to null.
     */
    @Override
    public List<ContentDrawerListItem> getChildren() {
        if (children == null) {
            children = new ArrayList<>();
            if (sections != null) {
                children.addAll(sections);
            }
        }
        return children;
    }

    @Override
    public int getItemType() {
        return 3;
    }
}
