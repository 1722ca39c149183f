package flipboard.model;

import java.util.List;

/** An entry that can be shown in the content drawer: a section, folder, service or account. */
public interface ContentDrawerListItem {

    String getDescription();

    String getIcon();

    String getName();

    String getService();

    String getTitle();

    void setTitle(String title);

    String getTitleSuffix();

    int getUnreadCount();

    int getItemType();

    List<ContentDrawerListItem> getChildren();

    boolean isDisabled();

    boolean isFolder();

    boolean isInvisible();

    void setIsInvisible(boolean invisible);

    boolean canEdit();

    boolean isVerified();

    boolean hideImageURL();
}
