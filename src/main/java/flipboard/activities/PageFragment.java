/*
 * Turns lifecycle resumes and pauses, and user-visible hint changes, into onFragmentResume and
 * onFragmentPause calls. Those calls mark the root view visible or hidden through ViewTracker.
 * Lifecycle events pass true and fire only while the page is visible and its parent fragment, if
 * any, is visible. Hint changes pass false and fire only while the fragment is resumed.
 */
package flipboard.activities;

import android.view.View;

import androidx.fragment.app.Fragment;

import app.ads2.FlipLog;

import tracking.ViewTracker;

/**
 * Fragment shown as a page; subclasses are told through {@link #onFragmentResume(boolean)}
 * and {@link #onFragmentPause(boolean)} when the page becomes visible to or hidden from the user.
 */
public abstract class PageFragment extends LifecycleFragment {
    private static final FlipLog LOG = FlipLog.get("pages");

    private final String logTag = getClass().getSimpleName();
    /**
     * The last user-visible hint; it starts true, so a page that never receives a hint still
     * reports on resume.
     */
    private boolean trackVisibility = true;

    public void onFragmentResume(boolean isResuming) {
        LOG.d("> %s , isResuming: %s", logTag, isResuming);
        View rootView = getView();
        if (rootView != null) {
            ViewTracker.trackVisibility(rootView, true);
        }
    }

    public void onFragmentPause(boolean isPausing) {
        LOG.d("  %s < , isPausing: %s", logTag, isPausing);
        View rootView = getView();
        if (rootView != null) {
            ViewTracker.trackVisibility(rootView, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Fragment parent = getParentFragment();
        if (trackVisibility && (parent == null || parent.getUserVisibleHint())) {
            onFragmentPause(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Fragment parent = getParentFragment();
        if (trackVisibility && (parent == null || parent.getUserVisibleHint())) {
            onFragmentResume(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isResumed()) {
            if (isVisibleToUser) {
                onFragmentResume(false);
            } else {
                onFragmentPause(false);
            }
        }
        // Stored after the callbacks, so the new value affects only later onResume and onPause
        // calls.
        trackVisibility = isVisibleToUser;
    }

}
