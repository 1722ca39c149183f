/*
 * Screen fragment that shows progress, empty and error states driven by a presenter. onViewCreated
 * finds the views, tints the progress indicator and cancel icon, and obtains the presenter.
 * onResume binds three observers that show or hide each view from the presenter's boolean results,
 * sets the title, registers on the event bus and asks the presenter to load. onPause removes the
 * observers and unregisters, and onDestroyView releases the presenter. Refresh and retry requests
 * go to the presenter, while primary and secondary actions go to the callbacks of the parent
 * HostFragment.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.core.AppGraph;
import app.core.DrawableTint;

import app.usage.UsageEvents;

import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

import app.result.Result;
import app.result.ResultListener;

import app.presenter.LoadingPresenter;

import app.fragment.BaseFragment;
import app.fragment.HostFragment;

import app.events.EventBus;
import app.events.ScreenListener;

import app.host.HostCallbacks;

import app.page.PageView;

import app.tint.IconTinter;

public class LoadingFragment extends BaseFragment implements PageView,
        ScreenListener {
    private LoadingPresenter presenter;
    private ProgressBar progressBar;
    private View emptyView;
    private View errorView;


    /**
     * Each state is observed against the usage events from AppGraph; a true Result shows the
     * matching view and a false one hides it. onResume calls this every time, and unbindObservers
     * in onPause removes all three observers.
     */
    private void bindObservers() {
        UsageEvents lifecycle = AppGraph.get().usageEvents();

        presenter.progressState().observe(lifecycle, new ResultListener() {
            @Override
            public void onChanged(Object value) {
                // The value is cast to Result, so a value of any other type throws
                // ClassCastException.
                if (((Result) value).isTrue()) {
                    showProgress();
                } else {
                    hideProgress();
                }
            }
        });

        presenter.emptyState().observe(lifecycle, new ResultListener() {
            @Override
            public void onChanged(Object value) {
                if (((Result) value).isTrue()) {
                    showEmptyView();
                } else {
                    hideEmptyView();
                }
            }
        });

        presenter.errorState().observe(lifecycle, new ResultListener() {
            @Override
            public void onChanged(Object value) {
                if (((Result) value).isTrue()) {
                    showErrorView();
                } else {
                    hideErrorView();
                }
            }
        });
    }

    /**
     * The parent fragment must be a HostFragment, otherwise the cast throws. With no parent, the
     * call on null throws NullPointerException.
     */
    private HostCallbacks getCallbacks() {
        return ((HostFragment) getParentFragment()).getHostCallbacks();
    }

    /**
     * Must run before onResume, because bindObservers, load and the show and hide methods all use
     * the presenter and views set here.
     */
    private void initViews(View view) {
        progressBar = view.findViewById(ViewIds.progressBar);
        IconTinter.applyAccent(getContext(),
                progressBar.getIndeterminateDrawable());
        emptyView = view.findViewById(ViewIds.emptyView);
        errorView = view.findViewById(ViewIds.errorView);
        ImageView cancelImage = view.findViewById(ViewIds.cancelImage);
        DrawableTint.applyAttrColor(getContext(), cancelImage.getDrawable(),
                android.R.attr.textColorPrimary);
        // The presenter receives this fragment as its view.
        presenter = AppGraph.get().loadingPresenter(this);
    }

    public static LoadingFragment newInstance() {
        return new LoadingFragment();
    }

    private void unbindObservers() {
        presenter.progressState().removeObservers();
        presenter.emptyState().removeObservers();
        presenter.errorState().removeObservers();
    }

    public void hideErrorView() {
        errorView.setVisibility(View.GONE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onRefreshRequested() {
        presenter.refresh();
    }

    public void showErrorView() {
        errorView.setVisibility(View.VISIBLE);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }
    @Override
    public void onPrimaryAction() {
        getCallbacks().primaryAction();
    }

    @Override
    public void onRetryRequested() {
        presenter.retry();
    }

    @Override
    public boolean usesOwnTitle() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group,
                             Bundle savedInstanceState) {
        // Passing false keeps the inflated layout unattached; the fragment machinery adds it to
        // the group itself.
        return inflater.inflate(LayoutIds.loadingFragment,
                group, false);
    }
    @Override
    public void onDestroyView() {
        // The presenter is released before the superclass tears down the view.
        presenter.release();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Undoes onResume in reverse order: observers are removed first, then the event bus
        // registration.
        unbindObservers();
        EventBus.with(AppGraph
                        .appContext())
                .unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        bindObservers();
        setTitle(getString(StringIds.loadingTitle));
        EventBus.with(AppGraph.appContext()).register(this);
        // Loading starts only after the observers are bound, so state changes from this load reach
        // the views.
        presenter.load();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views and presenter are set up before the superclass call.
        initViews(view);
        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public void onSecondaryAction() {
        getCallbacks().secondaryAction();
    }
}
