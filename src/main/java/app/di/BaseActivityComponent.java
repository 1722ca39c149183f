/*
 * Per-activity component type that joins Hilt's activity component and view-model entry point with
 * one injector interface per listed activity, so a single object can serve any of those
 * activities. It has no body of its own: ActivityInjector inside DaggerAppComponent supplies every
 * inject method and the view-model factory getter.
 */
package app.di;

import dagger.hilt.android.components.ActivityComponent;

import com.flipboard.branch.BranchLaunchInjector;

import flipboard.activities.AccountLoginInjector;
import flipboard.activities.FirstLaunchCoverInjector;
import flipboard.activities.FlipboardLocalTvActivityInjector;
import flipboard.activities.LaunchActivityInjector;
import flipboard.activities.RecommendedFollowActivityInjector;
import flipboard.activities.SectionActivityInjector;
import flipboard.activities.TopicPickerActivityInjector;
import flipboard.gui.board.HomeCarouselInjector;

public abstract class BaseActivityComponent implements BranchLaunchInjector, ActivityComponent, dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.ActivityEntryPoint, dagger.hilt.internal.GeneratedComponent, AccountLoginInjector, FirstLaunchCoverInjector, FlipboardLocalTvActivityInjector, LaunchActivityInjector, RecommendedFollowActivityInjector, SectionActivityInjector, TopicPickerActivityInjector, HomeCarouselInjector {
}
