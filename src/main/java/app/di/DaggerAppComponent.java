/*
 * Root dependency graph for the application: it builds the BranchRepository, the FlipboardManager
 * and the BranchHelper once per component and hands them down a chain of child components. Control
 * runs from the app component through retainedComponentBuilder() to an ActivityComponent, which
 * owns one ActivityRetainedLifecycle, and then to a per-activity ActivityInjector, whose
 * view-model factory builds a ViewModelComponent for each SavedStateHandle. Every child keeps a
 * reference to the app component and reads its cached providers, so all view models share one
 * repository, manager and helper. Switch-based providers choose what to build by an integer id, so
 * each id given at construction must match its case label.
 */
package app.di;

import android.app.Activity;
import android.content.Intent;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.flipboard.branch.BranchHelper;
import com.flipboard.branch.BranchLaunchActivity;
import com.flipboard.branch.BranchRepository;
import com.flipboard.branch.BranchRepositoryFactory;
import com.flipboard.branch.BranchViewModel;
import com.flipboard.branch.BranchViewModelKeyProvider;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableMap;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.AccountLoginViewModelFactory;
import flipboard.activities.ViewModelKeyProvider;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FirstLaunchCoverViewModel;
import flipboard.activities.ViewModelClassNameProvider;
import flipboard.activities.FlipboardLocalTvActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.LaunchViewModel;
import flipboard.activities.LaunchViewModelClassNameProvider;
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
  /**
   * Kept so the context and the Application can be pulled from it on demand, both here and by
   * ActivityInjector when it builds the view-model factory.
   */
  private final dagger.hilt.android.internal.modules.ApplicationContextModule applicationContextModule;

  /**
   * Self reference handed to nested classes so they can reach the shared providers.
   */
  private final DaggerAppComponent appComponent = this;

  /**
   * The three provider fields are assigned in initialize() and wrapped in DoubleCheck, so each one
   * holds a single instance for the whole life of this component.
   */
  private javax.inject.Provider<BranchRepository> branchRepositoryProvider;

  private javax.inject.Provider<FlipboardManager> flipboardManagerProvider;

  private javax.inject.Provider<BranchHelper> branchHelperProvider;

  /**
   * Private, so instances come only from Builder.build(), which has already rejected a missing
   * module.
   */
  private DaggerAppComponent(dagger.hilt.android.internal.modules.ApplicationContextModule applicationContextModuleParam) {
    this.applicationContextModule = applicationContextModuleParam;
    initialize(applicationContextModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Nothing is built here. DoubleCheck.provider caches the first successful get() under a lock, so
   * each ProviderSwitch body normally runs once. Ids 1, 0 and 2 select the manager, repository and
   * helper cases.
   */
  private void initialize(final dagger.hilt.android.internal.modules.ApplicationContextModule applicationContextModuleParam) {
    this.flipboardManagerProvider = dagger.internal.DoubleCheck.provider(new ProviderSwitch<FlipboardManager>(appComponent, 1));
    this.branchRepositoryProvider = dagger.internal.DoubleCheck.provider(new ProviderSwitch<BranchRepository>(appComponent, 0));
    this.branchHelperProvider = dagger.internal.DoubleCheck.provider(new ProviderSwitch<BranchHelper>(appComponent, 2));
  }

  /**
   * If nothing has built the repository yet, this get() builds it, and building it in turn builds
   * the manager.
   */
  private FlipboardApplication injectBranch(FlipboardApplication instance) {
    BrancherSetter.setBranch(instance, branchRepositoryProvider.get());
    return instance;
  }

  /**
   * Evaluated once, when the repository is created, so the repository receives the sign-in state
   * at that moment rather than a live value.
   */
  private boolean isUserSignedIn() {
    return ShareActions.INSTANCE.isUserSignedIn(flipboardManagerProvider.get());
  }

  /**
   * Returns the function from ConfigProvider.provideConfig, built on the cached manager.
   * ProviderSwitch passes it as the fourth createRepository argument.
   */
  private kotlin.jvm.functions.Function1<String, String> getRewriteUrl() {
    return ConfigProvider.provideConfig(flipboardManagerProvider.get());
  }

  /**
   * Wraps ErrorHandlerProvider's two-argument handler with BranchRepositoryFactory.wrapErrorLogger
   * into a one-string callback, which becomes the third createRepository argument.
   */
  private kotlin.jvm.functions.Function1<String, kotlin.Unit> getShortenUrl() {
    return BranchRepositoryFactory.INSTANCE.wrapErrorLogger(ErrorHandlerProvider.provideErrorHandler());
  }

  /**
   * Calls StringLookupProvider with the application context on every use and caches nothing. Only
   * case 1 of ViewModelProvider uses it.
   */
  private kotlin.jvm.functions.Function1<String, kotlin.Unit> getStringLookup() {
    return StringLookupProvider.provideStringLookup(dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
  }

  /**
   * Fetches the context-bound intent function anew on each call. It is used only as a
   * createRepository argument.
   */
  private kotlin.jvm.functions.Function2<String, model.BranchProperties, Intent> getIntentFactory() {
    return IntentFactoryProvider.provideIntentFactory(dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory.provideContext(applicationContextModule));
  }

  /**
   * Reached from FlipboardComponentApplication.onCreate through the AppInjector cast.
   */
  @Override
  public void inject(FlipboardApplication flipboardApplication) {
    injectBranch(flipboardApplication);
  }

  /**
   * Returns the same cached repository that inject() stored on the application.
   */
  @Override
  public com.flipboard.branch.BranchRepository getBranch() {
    return branchRepositoryProvider.get();
  }

  /**
   * Each call returns a new builder, and each build() on it creates a new retained component with
   * its own lifecycle.
   */
  @Override
  public dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder retainedComponentBuilder() {
    return new ActivityComponentBuilder(appComponent);
  }

  /**
   * Builder for the activity-retained level. It needs no input, so build() can be called straight
   * away.
   */
  private static final class ActivityComponentBuilder implements dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder {
    private final DaggerAppComponent appComponent;

    private ActivityComponentBuilder(DaggerAppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public BaseActivityComponentBuilder build() {
      return new ActivityComponent(appComponent);
    }
  }

  /**
   * Activity-retained component: it owns one lifecycle object and creates the per-activity
   * components that share it.
   */
  private static final class ActivityComponent extends BaseActivityComponentBuilder {
    private final DaggerAppComponent appComponent;

    private final ActivityComponent activityRetainedComponent = this;

    /**
     * Raw provider whose result getActivityRetainedLifecycle casts. The DoubleCheck wrapper makes
     * every call return the same lifecycle for this retained component.
     */
    private javax.inject.Provider componentManagerProvider;

    private ActivityComponent(DaggerAppComponent appComponent) {
      this.appComponent = appComponent;

      initialize();
    }

    private void initialize() {
      this.componentManagerProvider = dagger.internal.DoubleCheck.provider(new ActivityRetainedProvider<>(appComponent, activityRetainedComponent, 0));
    }

    @Override
    public dagger.hilt.android.internal.builders.ActivityComponentBuilder activityComponentBuilder() {
      // Returns a new builder for each activity, and callers must call activity() on it before
      // build().
      return new ActivityComponentBuilderImpl(appComponent, activityRetainedComponent);
    }

    @Override
    public dagger.hilt.android.ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return (dagger.hilt.android.ActivityRetainedLifecycle) componentManagerProvider.get();
    }

    private static final class ActivityComponentBuilderImpl implements dagger.hilt.android.internal.builders.ActivityComponentBuilder {
      private final DaggerAppComponent appComponent;

      private final ActivityComponent activityRetainedComponent;

      private Activity activity;

      private ActivityComponentBuilderImpl(DaggerAppComponent appComponent,
          ActivityComponent activityRetainedComponent) {
        this.appComponent = appComponent;
        this.activityRetainedComponent = activityRetainedComponent;
      }

      /**
       * A null activity throws NullPointerException here, and calling build() without ever calling
       * activity() throws IllegalStateException.
       */
      @Override
      public ActivityComponentBuilderImpl activity(Activity activity1) {
        this.activity = dagger.internal.Preconditions.checkNotNull(activity1);
        return this;
      }

      @Override
      public BaseActivityComponent build() {
        dagger.internal.Preconditions.checkBuilderRequirement(activity, Activity.class);
        return new ActivityInjector(appComponent, activityRetainedComponent, activity);
      }
    }

    /**
     * Per-activity component whose only non-empty work is supplying the Hilt view-model factory.
     */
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
      public dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
        // Passes the Application, the set of view-model keys this graph can build, and a new
        // ViewModelComponentBuilder, which the factory uses to create a ViewModelComponent for
        // each view model.
        return dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideApplicationFactory.provideApplication(appComponent.applicationContextModule), getViewModelClassNames(), new ViewModelComponentBuilder(appComponent, activityRetainedComponent));
      }

      /**
       * Uses Guava's varargs overload, with six keys as parameters and the last two in the array,
       * eight in all. Equal keys would collapse, leaving fewer than eight.
       */
      public Set<String> getViewModelClassNames() {
        return ImmutableSet.of(ViewModelKeyProvider.getClassName(), BranchViewModelKeyProvider.getViewModelKey(), ViewModelClassNameProvider.getClassName(), HomeViewModelKeys.homeViewModelKey(), LaunchViewModelClassNameProvider.getClassName(), RecommendedFollowViewModelKeyProvider.getViewModelKey(), new String[]{SectionFeedViewModelKeyProvider.getViewModelKey(), TopicPickerViewModelKeyProvider.getViewModelKey()});
      }

      /**
       * This and the following inject methods have empty bodies, so these activities get no fields
       * filled from this component.
       */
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

    /**
     * Collects the SavedStateHandle that each ViewModelComponent requires.
     */
    private static final class ViewModelComponentBuilder implements dagger.hilt.android.internal.builders.ViewModelComponentBuilder {
      private final DaggerAppComponent appComponent;

      private final ActivityComponent activityRetainedComponent;

      private SavedStateHandle owner;

      private ViewModelComponentBuilder(DaggerAppComponent appComponent,
          ActivityComponent activityRetainedComponent) {
        this.appComponent = appComponent;
        this.activityRetainedComponent = activityRetainedComponent;
      }

      /**
       * A null handle throws NullPointerException, and calling build() without this call throws
       * IllegalStateException.
       */
      @Override
      public ViewModelComponentBuilder savedStateHandle(SavedStateHandle owner1) {
        this.owner = dagger.internal.Preconditions.checkNotNull(owner1);
        return this;
      }

      @Override
      public BaseViewModelComponent build() {
        dagger.internal.Preconditions.checkBuilderRequirement(owner, SavedStateHandle.class);
        return new ViewModelComponent(appComponent, activityRetainedComponent, owner);
      }
    }

    /**
     * Created per view model. Its eight providers are not cached, so each get() on them builds a
     * new view model.
     */
    private static final class ViewModelComponent extends BaseViewModelComponent {
      private final DaggerAppComponent appComponent;

      private final ActivityComponent activityRetainedComponent;

      private final ViewModelComponent viewModelComponent = this;

      private javax.inject.Provider accountLoginViewModelProvider;

      private javax.inject.Provider<BranchViewModel> branchViewModelProvider;

      private javax.inject.Provider<FirstLaunchCoverViewModel> firstLaunchCoverViewModelProvider;

      private javax.inject.Provider<HomeCarouselActivity.HomeViewModel> homeViewModelProvider;

      private javax.inject.Provider<LaunchViewModel> launchViewModelProvider;

      private javax.inject.Provider<RecommendedFollowViewModel> recommendedFollowViewModelProvider;

      private javax.inject.Provider<SectionFeedViewModel> sectionFeedViewModelProvider;

      private javax.inject.Provider topicPickerViewModelProvider;

      private ViewModelComponent(DaggerAppComponent appComponent,
          ActivityComponent activityRetainedComponent, SavedStateHandle owner1) {
        this.appComponent = appComponent;
        this.activityRetainedComponent = activityRetainedComponent;

        initialize(owner1);
      }

      private void initialize(final SavedStateHandle owner) {
        // The id given to each ViewModelProvider selects its case in get(). Ids 0 through 7 follow
        // the same order as the keys in getHiltViewModelMap.
        this.accountLoginViewModelProvider = new ViewModelProvider<>(appComponent, activityRetainedComponent, viewModelComponent, 0);
        this.branchViewModelProvider = new ViewModelProvider<BranchViewModel>(appComponent, activityRetainedComponent, viewModelComponent, 1);
        this.firstLaunchCoverViewModelProvider = new ViewModelProvider<FirstLaunchCoverViewModel>(appComponent, activityRetainedComponent, viewModelComponent, 2);
        this.homeViewModelProvider = new ViewModelProvider<HomeCarouselActivity.HomeViewModel>(appComponent, activityRetainedComponent, viewModelComponent, 3);
        this.launchViewModelProvider = new ViewModelProvider<LaunchViewModel>(appComponent, activityRetainedComponent, viewModelComponent, 4);
        this.recommendedFollowViewModelProvider = new ViewModelProvider<RecommendedFollowViewModel>(appComponent, activityRetainedComponent, viewModelComponent, 5);
        this.sectionFeedViewModelProvider = new ViewModelProvider<SectionFeedViewModel>(appComponent, activityRetainedComponent, viewModelComponent, 6);
        this.topicPickerViewModelProvider = new ViewModelProvider<>(appComponent, activityRetainedComponent, viewModelComponent, 7);
      }

      /**
       * Builds a new map on each call, keyed by view-model class name. The raw casts let each
       * typed provider be stored as a Provider<ViewModel>, and Guava's build() throws
       * IllegalArgumentException if two keys are equal.
       */
      @Override
      public Map<String, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
        return ImmutableMap.<String, javax.inject.Provider<ViewModel>>builderWithExpectedSize(8).put("flipboard.activities.AccountLoginActivity$AccountLoginViewModel", ((javax.inject.Provider) accountLoginViewModelProvider)).put("com.flipboard.branch.BranchViewModel", ((javax.inject.Provider) branchViewModelProvider)).put("flipboard.activities.FirstLaunchCoverViewModel", ((javax.inject.Provider) firstLaunchCoverViewModelProvider)).put("flipboard.gui.board.HomeCarouselActivity$HomeViewModel", ((javax.inject.Provider) homeViewModelProvider)).put("flipboard.activities.LaunchViewModel", ((javax.inject.Provider) launchViewModelProvider)).put("flipboard.activities.RecommendedFollowViewModel", ((javax.inject.Provider) recommendedFollowViewModelProvider)).put("flipboard.activities.SectionFeedViewModel", ((javax.inject.Provider) sectionFeedViewModelProvider)).put("flipboard.activities.TopicPickerActivity$TopicPickerViewModel", ((javax.inject.Provider) topicPickerViewModelProvider)).build();
      }

      /**
       * One class serves all eight view models by switching on id, instead of one provider class
       * per view model.
       */
      private static final class ViewModelProvider<T> implements javax.inject.Provider<T> {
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

        /**
         * Example: id 6 gets the repository and the manager from the app component's cached
         * providers and wraps them in a new SectionFeedViewModel. The (T) casts are unchecked, so
         * an id that does not match the field's type fails only later, with ClassCastException,
         * where the result is used.
         */
        @Override
        public T get() {
          switch (id) {
            case 0: // flipboard.activities.AccountLoginActivity$AccountLoginViewModel
            return (T) AccountLoginViewModelFactory.newInstance(appComponent.branchRepositoryProvider.get());

            case 1: // com.flipboard.branch.BranchViewModel
            // Takes four inputs: the cached repository and helper, plus the getStringLookup()
            // function and ActionProvider's callback, both of which are fetched fresh on every
            // call.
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

            // An id with no matching case throws AssertionError carrying that id.
            default: throw new AssertionError(id);
          }
        }
      }
    }

    /**
     * Switch-based provider for the retained level. Its only id, 0, yields a new lifecycle object,
     * which the enclosing DoubleCheck then keeps.
     */
    private static final class ActivityRetainedProvider<T> implements javax.inject.Provider<T> {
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
          return (T) dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_Lifecycle_Factory.newInstance();

          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * build() requires applicationContextModule(...) first: a null argument throws
   * NullPointerException, and skipping the call makes build() throw IllegalStateException.
   */
  public static final class Builder {
    private dagger.hilt.android.internal.modules.ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    public Builder applicationContextModule(dagger.hilt.android.internal.modules.ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = dagger.internal.Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    public BaseAppComponent build() {
      dagger.internal.Preconditions.checkBuilderRequirement(applicationContextModule, dagger.hilt.android.internal.modules.ApplicationContextModule.class);
      return new DaggerAppComponent(applicationContextModule);
    }
  }

  /**
   * App-level switch provider. initialize() wraps each instance of it in DoubleCheck, so each case
   * normally runs once.
   */
  private static final class ProviderSwitch<T> implements javax.inject.Provider<T> {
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
        // Reads the manager provider twice, through isUserSignedIn() and getRewriteUrl(), but the
        // cache means only one manager is built. The sign-in flag and shouldShowInvite() are both
        // evaluated at this moment.
        return (T) BranchRepositoryFactory.INSTANCE.createRepository(dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory.provideContext(component.applicationContextModule), component.isUserSignedIn(), component.getShortenUrl(), component.getRewriteUrl(), component.getIntentFactory(), ShareActions.INSTANCE.shouldShowInvite());

        case 1: // flipboard.service.FlipboardManager
        // Cases 1 and 2 delegate to static provide methods, which throw NullPointerException when
        // their getter returns null.
        return (T) AccountServiceProvider.provideAccountService();

        case 2: // com.flipboard.branch.BranchHelper
        return (T) BranchProvider.provideBranch();

        default: throw new AssertionError(id);
      }
    }
  }
}
