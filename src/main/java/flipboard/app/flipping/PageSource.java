package flipboard.app.flipping;

import android.graphics.Canvas;
import android.view.View;

/** Content shown in a flip container: a view with one or more pages the flipper can draw and step through. */
public interface PageSource {
    void drawPage(Canvas canvas, int currentPage);

    int getHeight();

    int getWidth();

    View getView();

    int getCurrentPage();

    int getPageCount();

    void setNextViewIndex(int nextViewIndex);

    void setCurrentPage(int page);
}
