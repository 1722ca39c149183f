package flipboard.gui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Fades pages out as they scroll away from the centre of the pager.
 */
public class ViewPagerTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            page.setAlpha(0);
        } else {
            page.setAlpha(1 - Math.abs(position));
        }
    }
}
