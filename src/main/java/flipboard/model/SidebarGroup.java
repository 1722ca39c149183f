/*
 * Describes a group of FeedItem entries with usage type, metrics, titles and a list of RenderHints
 * that say how to draw it. getPageboxHints picks the first hint whose type is one of the pagebox
 * layout types. samePage compares two groups by that hint's pageIndex. items starts as an empty
 * list, and addItems and clearItems change it in place.
 */
package flipboard.model;

import app.android.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.BaseFavorites;

public class SidebarGroup extends BaseFavorites {
    public static final String USAGE_TYPE_DISCO_REC = "discovery_module";

    /**
     * Private, so callers test for this value through isMagazineUsageType instead of comparing the
     * string themselves.
     */
    private static final String USAGE_TYPE_MAGAZINE = "magazines";

    public static final String USAGE_TYPE_RECOMMENDED_TOPICS = "recommended_topics";

    public static final String USAGE_TYPE_RECOMMENDED_MAGAZINES = "recommended_topic_magazines";

    public static final String USAGE_TYPE_RECOMMENDED_PROFILES = "recommended_profiles";

    public String usageType;

    public String groupId;

    public boolean showInline;

    public List<FeedItem> items;

    public List<Metric> metrics;

    public String title;

    public String description;

    public List<RenderHints> renderHints;

    public String impressionValue;

    public SidebarGroup() {
        // Starts as an empty list with room for 10, so addItems and clearItems work on a new
        // group.
        items = new ArrayList<>(10);
    }

    public static String getPageboxNavFrom(String pageboxName) {
        // Adds a prefix to the name; for example, carousel gives pagebox_carousel.
        return "pagebox_" + pageboxName;
    }

    public void addItems(List<FeedItem> additionalItems) {
        // Appends to the existing list, so earlier items stay first.
        items.addAll(additionalItems);
    }

    public void clearItems() {
        this.items.clear();
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public static class RenderHints extends BaseFavorites {

        public static final String TYPE_TABS = "tabs";

        public static final String PAGEBOX_LIST = "pageboxList";

        public static final String PAGEBOX_GRID = "pageboxGrid";

        public static final String PAGEBOX_CAROUSEL = "pageboxCarousel";

        public static final String PAGEBOX_EXPANDABLE = "pageboxExpandable";

        public static final String PAGEBOX_SUGGESTED_FOLLOW_MAGAZINES = "recommendedMagazines";

        public static final String PAGEBOX_SUGGESTED_FOLLOW_MAG_MAKERS = "recommendedMagmakers";

        public static final String PAGEBOX_FIND_FRIENDS = "pageboxFindFriends";

        public static final String PAGEBOX_CREATE_ACCOUNT = "pageboxCreateAccount";

        public static final String PAGEBOX_ADD_SERVICE = "pageboxAddService";

        public static final String PAGEBOX_COMPLETE_PROFILE = "pageboxCompleteProfile";

        public String dividerColor;

        public Image backgroundImage;

        public Image logoImage;

        public String titleColor;

        public String backgroundColor;

        public String textColor;

        public String type;

        public String style;

        public boolean showImages;

        public int pageIndex;

        /**
         * The four pagebox types for service, account, friends and profile prompts, built once
         * when the class loads.
         */
        public static final List<String> EDU_MODULES;

        static {
            EDU_MODULES = CommonUtils.listOf(new String[]{
                PAGEBOX_ADD_SERVICE,
                PAGEBOX_CREATE_ACCOUNT,
                PAGEBOX_FIND_FRIENDS,
                PAGEBOX_COMPLETE_PROFILE
            });
        }
    }

    public RenderHints getPageboxHints() {
        if (renderHints == null) {
            return null;
        }
        // Returns the first hint in list order whose type is a pagebox type. Hints with a null
        // type, tabs or any other type are skipped. Null comes back when nothing matches or the
        // list is null.
        for (SidebarGroup.RenderHints hints : renderHints) {
            if (hints.type != null) {
                switch (hints.type) {
                    case RenderHints.PAGEBOX_CAROUSEL:
                    case RenderHints.PAGEBOX_LIST:
                    case RenderHints.PAGEBOX_GRID:
                    case RenderHints.PAGEBOX_EXPANDABLE:
                    case RenderHints.PAGEBOX_FIND_FRIENDS:
                    case RenderHints.PAGEBOX_CREATE_ACCOUNT:
                    case RenderHints.PAGEBOX_ADD_SERVICE:
                    case RenderHints.PAGEBOX_COMPLETE_PROFILE:
                    case RenderHints.PAGEBOX_SUGGESTED_FOLLOW_MAGAZINES:
                    case RenderHints.PAGEBOX_SUGGESTED_FOLLOW_MAG_MAKERS:
                        return hints;
                }
            }
        }
        return null;
    }

    public boolean hasItems() {
        // Also returns false when items has been set to null.
        return items != null && !items.isEmpty();
    }

    public boolean isMagazineUsageType() {
        return USAGE_TYPE_MAGAZINE.equals(usageType);
    }

    public boolean samePage(SidebarGroup otherGroup) {
        if (otherGroup == null) {
            return false;
        }

        RenderHints hints = getPageboxHints();
        RenderHints otherHints = otherGroup.getPageboxHints();

        if (hints != null && otherHints != null) {
            // When both groups have pagebox hints, they are compared by pageIndex; for example,
            // indices 2 and 2 give true, and 2 and 3 give false.
            return getPageboxHints().pageIndex == otherGroup.getPageboxHints().pageIndex;
        } else {
            // Otherwise the result is true only when neither group has pagebox hints, since a null
            // hint and a non-null hint differ by reference.
            return hints == otherHints;
        }

    }

    public void setImpressionValue(String impressionValue) {
        this.impressionValue = impressionValue;
    }
}
