package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/** ViewFlipper base of Flipboard's paged views: shows one child at a time. */
public class FLViewFlipper extends ViewFlipper {

    public FLViewFlipper(Context context) {
        super(context);
    }

    public FLViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
