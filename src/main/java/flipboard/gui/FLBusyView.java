/*
 * Shows an indeterminate spinner. Both constructors end in the two-argument one, which applies the
 * platform's default progress bar style and turns on indeterminate mode.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/** The app's indeterminate loading spinner. */
public class FLBusyView extends ProgressBar {

    public FLBusyView(Context context) {
        this(context, null);
    }

    public FLBusyView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyle);
        setIndeterminate(true);
    }
}
