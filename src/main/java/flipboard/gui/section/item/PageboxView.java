package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.SidebarGroup;

/** An item view that shows a pagebox (a sidebar group of links) instead of a single feed item. */
public interface PageboxView extends ItemView {

    void setPagebox(SidebarGroup group);

    void setItemClickListener(int index, View.OnClickListener listener);

    boolean canSelect(int index);

    boolean isHidden();

    @Override
    default void setActionClickListener(int component, View.OnClickListener listener) {
        setItemClickListener(component, listener);
    }
}
