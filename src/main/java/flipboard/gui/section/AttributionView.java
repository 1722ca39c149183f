package flipboard.gui.section;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/** A view showing where an item comes from; implementers override one of the bind methods. */
public interface AttributionView {

    default void bindItem(Section section, FeedItem item) {
        setItem(section, item);
    }

    default void setItem(Section section, FeedItem item) {
        bind(section, item);
    }

    default void bind(Section section, FeedItem item) {
        bindItem(section, item);
    }

    void setInverted(boolean inverted);

    void setId(int id);

    void setVisibility(int visibility);

    void measure(int widthMeasureSpec, int heightMeasureSpec);

    void layout(int left, int top, int right, int bottom);

    int getMeasuredWidth();

    int getMeasuredHeight();
}
