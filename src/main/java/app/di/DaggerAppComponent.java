package app.di;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.f0_2;
import androidx.lifecycle.i0_2;

import com.flipboard.branch.BranchHelper;
import com.flipboard.branch.BranchLaunchActivity;
import com.flipboard.branch.BranchRepository;
import com.flipboard.branch.BranchRepositoryFactory;
import com.flipboard.branch.BranchUrlShortener;
import com.flipboard.branch.BranchViewModel;
import com.flipboard.branch.BranchViewModelKeyProvider;
import com.google.common.collect.a0_2;
import com.google.common.collect.y_2;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.AccountLoginViewModelFactory;
import flipboard.activities.AccountLoginViewModelKeyProvider;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FirstLaunchCoverViewModel;
import flipboard.activities.FirstLaunchCoverViewModelKeyProvider;
import flipboard.activities.FlipboardLocalTvActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.LaunchViewModel;
import flipboard.activities.LaunchViewModelKeyProvider;
import flipboard.activities.RecommendedFollowActivity;
import flipboard.activities.RecommendedFollowViewModel;
import flipboard.activities.RecommendedFollowViewModelKeyProvider;
import flipboard.activities.SectionActivity;
import flipboard.activities.SectionFeedViewModel;
import flipboard.activities.SectionFeedViewModelKeyProvider;
import flipboard.activities.TopicPickerActivity;
import flipboard.activities.TopicPickerViewModelFactory;
import flipboard.activities.TopicPickerViewModelKeyProvider;
import flipboard.app.FlipboardApplication;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.board.HomeViewModelKeys;
import flipboard.service.FlipboardManager;

import java.util.Map;
import java.util.Set;

public final class DaggerAppComponent extends BaseAppComponent {
  private final gi.a_2 applicationContextModule;

  private final DaggerAppComponent appComponent = this;

  private ul.a_2<BranchRepository> branchRepositoryProvider;

  private ul.a_2<FlipboardManager> flipboardManagerProvider;

  private ul.a_2<BranchHelper> branchHelperProvider;

  private DaggerAppComponent(gi.a_2 applicationContextModuleParam) {
    this.applicationContextModule = applicationContextModuleParam;
    initialize(applicationContextModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final gi.a_2 applicationContextModuleParam) {
    this.flipboardManagerProvider = ii.a_2.a(new ProviderSwitch<FlipboardManager>(appComponent, 1));
    this.branchRepositoryProvider = ii.a_2.a(new ProviderSwitch<BranchRepository>(appComponent, 0));
    this.branchHelperProvider = ii.a_2.a(new ProviderSwitch<BranchHelper>(appComponent, 2));
  }

  private FlipboardApplication injectBranch(FlipboardApplication instance) {
    BrancherSetter.setBranch(instance, branchRepositoryProvider.get());
    return instance;
  }

  private boolean isUserSignedIn() {
    return ShareActions.INSTANCE.isUserSignedIn(flipboardManagerProvider.get());
  }

  private gm.l_2<String, String> getRewriteUrl() {
    return ConfigProvider.provideConfig(flipboardManagerProvider.get());
  }

  private gm.l_2<String, vl.e0_2> getShortenUrl() {
    return BranchUrlShortener.shortenUrl(ErrorHandlerProvider.provideErrorHandler());
  }

  private gm.l_2<String, vl.e0_2> getStringLookup() {
    return StringLookupProvider.provideStringLookup(gi.c_2.a(applicationContextModule));
  }

  private gm.p_2<String, l4.a_2, Intent> getIntentFactory() {
    return IntentFactoryProvider.provideIntentFactory(gi.c_2.a(applicationContextModule));
  }

  @Override
  public void inject(FlipboardApplication flipboardApplication) {
    injectBranch(flipboardApplication);
  }

  @Override
  public com.flipboard.branch.BranchRepository getBranch() {
    return branchRepositoryProvider.get();
  }

  @Override
  public ei.b_2 c() {
    return new ActivityComponentBuilder(appComponent);
  }

  private static final class ActivityComponentBuilder implements ei.b_2 {
    private final DaggerAppComponent appComponent;

    private ActivityComponentBuilder(DaggerAppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public BaseActivityComponentBuilder build() {
      return new ActivityComponent(appComponent);
    }
  }

  private static final class ActivityComponent extends BaseActivityComponentBuilder {
    private final DaggerAppComponent appComponent;

    private final ActivityComponent activityRetainedComponent = this;

    private ul.a_2 componentManagerProvider;

    private ActivityComponent(DaggerAppComponent appComponent) {
      this.appComponent = appComponent;

      initialize();
    }

    private void initialize() {
      this.componentManagerProvider = ii.a_2.a(new ActivityRetainedProvider<>(appComponent, activityRetainedComponent, 0));
    }

    @Override
    public ei.a_2 a() {
      return new ActivityComponentBuilderImpl(appComponent, activityRetainedComponent);
    }

    @Override
    public bi.a_2 b() {
      return (bi.a_2) componentManagerProvider.get();
    }

    private static final class ActivityComponentBuilderImpl implements ei.a_2 {
      private final DaggerAppComponent appComponent;

      private final ActivityComponent activityRetainedComponent;

      private Activity activity;

      private ActivityComponentBuilderImpl(DaggerAppComponent appComponent,
          ActivityComponent activityRetainedComponent) {
        this.appComponent = appComponent;
        this.activityRetainedComponent = activityRetainedComponent;
      }

      @Override
      public ActivityComponentBuilderImpl a(Activity activity1) {
        this.activity = ii.b_2.b(activity1);
        return this;
      }

      @Override
      public BaseActivityComponent build() {
        ii.b_2.a(activity, Activity.class);
        return new ActivityInjector(appComponent, activityRetainedComponent, activity);
      }
    }

    private static final class ActivityInjector extends BaseActivityComponent {
      private final DaggerAppComponent appComponent;

      private final ActivityComponent activityRetainedComponent;

      private final ActivityInjector activityInjector = this;

      private ActivityInjector(DaggerAppComponent appComponent,
          ActivityComponent activityRetainedComponent, Activity activity1) {
        this.appComponent = appComponent;
        this.activityRetainedComponent = activityRetainedComponent;
      }

      @Override
      public fi.a_2.b_2 a() {
        return fi.b_2.a(gi.b_2.a(appComponent.applicationContextModule), getViewModelClassNames(), new ViewModelComponentBuilder(appComponent, activityRetainedComponent));
      }

      public Set<String> getViewModelClassNames() {
        return a0_2.E(AccountLoginViewModelKeyProvider.getViewModelKey(), BranchViewModelKeyProvider.getViewModelKey(), FirstLaunchCoverViewModelKeyProvider.getViewModelKey(), HomeViewModelKeys.homeViewModelKey(), LaunchViewModelKeyProvider.getViewModelKey(), RecommendedFollowViewModelKeyProvider.getViewModelKey(), new String[]{SectionFeedViewModelKeyProvider.getViewModelKey(), TopicPickerViewModelKeyProvider.getViewModelKey()});
      }

      @Override
      public void injectHomeCarouselActivity(HomeCarouselActivity activity) {
      }

      @Override
      public void injectBranchLaunchActivity(BranchLaunchActivity activity) {
      }

      @Override
      public void injectTopicPickerActivity(TopicPickerActivity activity) {
      }

      @Override
      public void injectFirstLaunchCoverActivity(FirstLaunchCoverActivity activity) {
      }

      @Override
      public void injectSectionActivity(SectionActivity activity) {
      }

      @Override
      public void injectFlipboardLocalTvActivity(FlipboardLocalTvActivity activity) {
      }

      @Override
      public void injectAccountLoginActivity(AccountLoginActivity activity) {
      }

      @Override
      public void injectLaunchActivity(LaunchActivity activity) {
      }

      @Override
      public void injectRecommendedFollowActivity(RecommendedFollowActivity activity) {
      }
    }

    private static final class ViewModelComponentBuilder implements ei.c_2 {
      private final DaggerAppComponent appComponent;

      private final ActivityComponent activityRetainedComponent;

      private f0_2 owner;

      private ViewModelComponentBuilder(DaggerAppComponent appComponent,
          ActivityComponent activityRetainedComponent) {
        this.appComponent = appComponent;
        this.activityRetainedComponent = activityRetainedComponent;
      }

      @Override
      public ViewModelComponentBuilder a(f0_2 owner1) {
        this.owner = ii.b_2.b(owner1);
        return this;
      }

      @Override
      public BaseViewModelComponent build() {
        ii.b_2.a(owner, f0_2.class);
        return new ViewModelComponent(appComponent, activityRetainedComponent, owner);
      }
    }

    private static final class ViewModelComponent extends BaseViewModelComponent {
      private final DaggerAppComponent appComponent;

      private final ActivityComponent activityRetainedComponent;

      private final ViewModelComponent viewModelComponent = this;

      private ul.a_2 accountLoginViewModelProvider;

      private ul.a_2<BranchViewModel> branchViewModelProvider;

      private ul.a_2<FirstLaunchCoverViewModel> firstLaunchCoverViewModelProvider;

      private ul.a_2<HomeCarouselActivity.HomeViewModel> homeViewModelProvider;

      private ul.a_2<LaunchViewModel> launchViewModelProvider;

      private ul.a_2<RecommendedFollowViewModel> recommendedFollowViewModelProvider;

      private ul.a_2<SectionFeedViewModel> sectionFeedViewModelProvider;

      private ul.a_2 topicPickerViewModelProvider;

      private ViewModelComponent(DaggerAppComponent appComponent,
          ActivityComponent activityRetainedComponent, f0_2 owner1) {
        this.appComponent = appComponent;
        this.activityRetainedComponent = activityRetainedComponent;

        initialize(owner1);
      }

      private void initialize(final f0_2 owner) {
        this.accountLoginViewModelProvider = new ViewModelProvider<>(appComponent, activityRetainedComponent, viewModelComponent, 0);
        this.branchViewModelProvider = new ViewModelProvider<BranchViewModel>(appComponent, activityRetainedComponent, viewModelComponent, 1);
        this.firstLaunchCoverViewModelProvider = new ViewModelProvider<FirstLaunchCoverViewModel>(appComponent, activityRetainedComponent, viewModelComponent, 2);
        this.homeViewModelProvider = new ViewModelProvider<HomeCarouselActivity.HomeViewModel>(appComponent, activityRetainedComponent, viewModelComponent, 3);
        this.launchViewModelProvider = new ViewModelProvider<LaunchViewModel>(appComponent, activityRetainedComponent, viewModelComponent, 4);
        this.recommendedFollowViewModelProvider = new ViewModelProvider<RecommendedFollowViewModel>(appComponent, activityRetainedComponent, viewModelComponent, 5);
        this.sectionFeedViewModelProvider = new ViewModelProvider<SectionFeedViewModel>(appComponent, activityRetainedComponent, viewModelComponent, 6);
        this.topicPickerViewModelProvider = new ViewModelProvider<>(appComponent, activityRetainedComponent, viewModelComponent, 7);
      }

      @Override
      public Map<String, ul.a_2<i0_2>> a() {
        return y_2.<String, ul.a_2<i0_2>>d(8).d("flipboard.activities.AccountLoginActivity$AccountLoginViewModel", ((ul.a_2) accountLoginViewModelProvider)).d("com.flipboard.branch.BranchViewModel", ((ul.a_2) branchViewModelProvider)).d("flipboard.activities.FirstLaunchCoverViewModel", ((ul.a_2) firstLaunchCoverViewModelProvider)).d("flipboard.gui.board.HomeCarouselActivity$HomeViewModel", ((ul.a_2) homeViewModelProvider)).d("flipboard.activities.LaunchViewModel", ((ul.a_2) launchViewModelProvider)).d("flipboard.activities.RecommendedFollowViewModel", ((ul.a_2) recommendedFollowViewModelProvider)).d("flipboard.activities.SectionFeedViewModel", ((ul.a_2) sectionFeedViewModelProvider)).d("flipboard.activities.TopicPickerActivity$TopicPickerViewModel", ((ul.a_2) topicPickerViewModelProvider)).a();
      }

      private static final class ViewModelProvider<T> implements ul.a_2<T> {
        private final DaggerAppComponent appComponent;

        private final ActivityComponent activityRetainedComponent;

        private final ViewModelComponent viewModelComponent;

        private final int id;

        private ViewModelProvider(DaggerAppComponent appComponent,
            ActivityComponent activityRetainedComponent, ViewModelComponent viewModelComponent,
            int id) {
          this.appComponent = appComponent;
          this.activityRetainedComponent = activityRetainedComponent;
          this.viewModelComponent = viewModelComponent;
          this.id = id;
        }

        @Override
        public T get() {
          switch (id) {
            case 0: // flipboard.activities.AccountLoginActivity$AccountLoginViewModel
            return (T) AccountLoginViewModelFactory.create(appComponent.branchRepositoryProvider.get());

            case 1: // com.flipboard.branch.BranchViewModel
            return (T) new BranchViewModel(appComponent.branchRepositoryProvider.get(), appComponent.branchHelperProvider.get(), appComponent.getStringLookup(), ActionProvider.provideAction());

            case 2: // flipboard.activities.FirstLaunchCoverViewModel
            return (T) new FirstLaunchCoverViewModel(appComponent.branchRepositoryProvider.get());

            case 3: // flipboard.gui.board.HomeCarouselActivity$HomeViewModel
            return (T) new HomeCarouselActivity.HomeViewModel(appComponent.branchRepositoryProvider.get());

            case 4: // flipboard.activities.LaunchViewModel
            return (T) new LaunchViewModel(appComponent.branchRepositoryProvider.get(), appComponent.branchHelperProvider.get());

            case 5: // flipboard.activities.RecommendedFollowViewModel
            return (T) new RecommendedFollowViewModel(appComponent.branchRepositoryProvider.get());

            case 6: // flipboard.activities.SectionFeedViewModel
            return (T) new SectionFeedViewModel(appComponent.branchRepositoryProvider.get(), appComponent.flipboardManagerProvider.get());

            case 7: // flipboard.activities.TopicPickerActivity$TopicPickerViewModel
            return (T) TopicPickerViewModelFactory.createViewModel(appComponent.branchRepositoryProvider.get());

            default: throw new AssertionError(id);
          }
        }
      }
    }

    private static final class ActivityRetainedProvider<T> implements ul.a_2<T> {
      private final DaggerAppComponent appComponent;

      private final ActivityComponent activityRetainedComponent;

      private final int id;

      private ActivityRetainedProvider(DaggerAppComponent appComponent,
          ActivityComponent activityRetainedComponent, int id) {
        this.appComponent = appComponent;
        this.activityRetainedComponent = activityRetainedComponent;
        this.id = id;
      }

      @Override
      public T get() {
        switch (id) {
          case 0:
          return (T) dagger.hilt.android.internal.managers.c_2.a();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  public static final class Builder {
    private gi.a_2 applicationContextModule;

    private Builder() {
    }

    public Builder applicationContextModule(gi.a_2 applicationContextModule) {
      this.applicationContextModule = ii.b_2.b(applicationContextModule);
      return this;
    }

    public BaseAppComponent build() {
      ii.b_2.a(applicationContextModule, gi.a_2.class);
      return new DaggerAppComponent(applicationContextModule);
    }
  }

  private static final class ProviderSwitch<T> implements ul.a_2<T> {
    private final DaggerAppComponent component;

    private final int id;

    ProviderSwitch(DaggerAppComponent component, int id) {
      this.component = component;
      this.id = id;
    }

    @Override
    public T get() {
      switch (id) {
        case 0: // com.flipboard.branch.BranchRepository
        return (T) BranchRepositoryFactory.create(gi.c_2.a(component.applicationContextModule), component.isUserSignedIn(), component.getShortenUrl(), component.getRewriteUrl(), component.getIntentFactory(), ShareActions.INSTANCE.shouldShowInvite());

        case 1: // flipboard.service.FlipboardManager
        return (T) AccountServiceProvider.provideAccountService();

        case 2: // com.flipboard.branch.BranchHelper
        return (T) BranchProvider.provideBranch();

        default: throw new AssertionError(id);
      }
    }
  }
}
