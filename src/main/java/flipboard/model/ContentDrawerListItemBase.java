/*
 * Provides the shared base for content-drawer items. It stores the icon, title, description,
 * visibility flag and cached children, and answers the remaining ContentDrawerListItem methods
 * with fixed defaults. getName and setName route through the title methods, and isFolder is
 * derived from getChildren. Subclasses override these to change what a drawer item reports.
 */
package flipboard.model;

import java.util.List;

import flipboard.model.BaseFavorites;

public abstract class ContentDrawerListItemBase extends BaseFavorites implements ContentDrawerListItem {
    public String icon;
    /**
     * Transient fields are skipped by Java serialization and by Gson's default settings. children
     * is a cache that subclasses such as ConfigFolder fill lazily.
     */
    public transient boolean invisible;
    public transient boolean clipRound = false;
    public transient List<ContentDrawerListItem> children;
    public String description;
    public String title;

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public String getName() {
        return getTitle();
    }

    @Override
    public String getService() {
        return null;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getTitleSuffix() {
        return null;
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public boolean isDisabled() {
        return false;
    }

    /**
     * True only when getChildren() returns non-null. With this base implementation that is false,
     * so a subclass must override one of the two methods to become a folder.
     */
    @Override
    public boolean isFolder() {
        return getChildren() != null;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public void setIsInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setName(String name) {
        setTitle(name);
    }

    @Override
    public void setTitle(String name) {
        this.title = String.valueOf(name);
    }

    @Override
    public boolean canEdit() {
        return true;
    }

    @Override
    public boolean isVerified() {
        return false;
    }

    @Override
    public boolean hideImageURL() {
        return false;
    }

    @Override
    public List<ContentDrawerListItem> getChildren() {
        return null;
    }

}
