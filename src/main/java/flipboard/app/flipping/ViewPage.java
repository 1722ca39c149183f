/*
 * Adapts a single View as a one-page PageSource. It draws the whole view and takes its size from
 * the view's laid-out dimensions, which are 0 before layout. It always reports page 0 and a page
 * count of 0, and ignores page-change calls.
 */
package flipboard.app.flipping;

import android.graphics.Canvas;
import android.view.View;

public class ViewPage implements PageSource {
    private View view;

    public ViewPage(View view) {
        this.view = view;
    }

    /**
     * Draws this page to the canvas.
     */
    @Override
    public void drawPage(Canvas canvas, int currentPage) {
        view.draw(canvas);
    }

    @Override
    public int getHeight() {
        return view.getHeight();
    }

    @Override
    public int getWidth() {
        return view.getWidth();
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public int getCurrentPage() {
        return 0;
    }

    @Override
    public int getPageCount() {
        return 0;
    }

    @Override
    public void setNextViewIndex(int nextViewIndex) {

    }

    @Override
    public void setCurrentPage(int i) {

    }
}
