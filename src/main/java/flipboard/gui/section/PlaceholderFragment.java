/*
 * Fragment whose whole view is the placeholder layout, inflated without attaching it to the
 * container.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.LifecycleFragment;
import res.Layouts;

public class PlaceholderFragment extends LifecycleFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Layouts.placeholder, container, false);
    }
}
