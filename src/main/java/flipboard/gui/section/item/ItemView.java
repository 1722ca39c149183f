/*
 * Sets the contract between a section page and a view that renders one feed item. The page binds
 * an item, wires action clicks by component id, and asks the view about full bleed, page offset,
 * scrolling and emptiness. Those four answers default to false unless a view overrides them.
 */
package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/** A view showing one feed item on a section page. */
public interface ItemView {

    FeedItem getItem();

    View getView();

    void bind(Section parentSection, Section section, FeedItem item);

    void setActionClickListener(int component, View.OnClickListener listener);

    default boolean isFullBleed() {
        return false;
    }

    default boolean onPageOffsetChange(int offset) {
        return false;
    }

    default boolean canScroll(int offset) {
        return false;
    }

    default boolean isEmpty() {
        return false;
    }
}
