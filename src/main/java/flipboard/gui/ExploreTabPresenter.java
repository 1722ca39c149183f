package flipboard.gui;

import android.view.View;

/** A page shown in a tab of the home screen: supplies its view and is told when it is navigated to and released. */
public interface ExploreTabPresenter {
    View getView();

    default void onNavigated(String navigatingTo, String navFrom) {
    }

    default void onLeave() {
    }

    default void markLastSeen() {
    }

    default void release() {
    }
}
