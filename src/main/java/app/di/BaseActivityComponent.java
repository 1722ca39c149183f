package app.di;

import ci.a_2;

import com.flipboard.branch.BranchLaunchInjector;

import flipboard.activities.AccountLoginInjector;
import flipboard.activities.FirstLaunchCoverInjector;
import flipboard.activities.FlipboardLocalTvActivityInjector;
import flipboard.activities.LaunchActivityInjector;
import flipboard.activities.RecommendedFollowActivityInjector;
import flipboard.activities.SectionActivityInjector;
import flipboard.activities.TopicPickerActivityInjector;
import flipboard.gui.board.HomeCarouselInjector;

public abstract class BaseActivityComponent implements BranchLaunchInjector, a_2, fi.a_2.a_3, hi.a_2, AccountLoginInjector, FirstLaunchCoverInjector, FlipboardLocalTvActivityInjector, LaunchActivityInjector, RecommendedFollowActivityInjector, SectionActivityInjector, TopicPickerActivityInjector, HomeCarouselInjector {
}
