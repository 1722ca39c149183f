/*
 * Hilt base activity for the home carousel. It lazily builds one ActivityComponentManager per
 * instance, injects the HomeCarouselActivity subclass once its context is available, and routes
 * the default ViewModel factory through Hilt.
 */
package flipboard.gui.board;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.managers.ActivityComponentManager;

import flipboard.activities.BaseActivity;

import dagger.hilt.internal.UnsafeCasts;
import dagger.hilt.internal.GeneratedComponentManager;

import androidx.activity.contextaware.OnContextAvailableListener;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

public abstract class HomeCarouselBaseActivity extends BaseActivity implements GeneratedComponentManager<Object> {
  /**
   * volatile so the double-checked creation in getComponentManager publishes a fully built manager
   * to other threads.
   */
  private volatile ActivityComponentManager componentManager;
  private final Object componentLock = new Object();

  /**
   * Returns the generated component of the lazily created component manager.
   */
  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }

  public final ActivityComponentManager getComponentManager() {
    // Checked again under the lock so that concurrent callers create only one manager.
    if (componentManager == null) {
      synchronized (componentLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  /**
   * Creates the component manager for this activity.
   */
  protected ActivityComponentManager createComponentManager() {
    return new ActivityComponentManager(this);
  }

  /**
   * Guards injectOnce, so repeated context callbacks inject only once.
   */
  private boolean injected = false;

  protected void injectOnce() {
    if (!injected) {
      injected = true;
      
      HomeCarouselInjector injector = (HomeCarouselInjector) generatedComponent();
      // The cast assumes this instance is a HomeCarouselActivity.
      injector.injectHomeCarouselActivity((HomeCarouselActivity) UnsafeCasts.unsafeCast(this));
    }
  }

  private void registerContextListener() {
    this.addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        injectOnce();
      }
    });
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return DefaultViewModelFactories.getActivityFactory(this,
        super.getDefaultViewModelProviderFactory());
  }

  HomeCarouselBaseActivity() {
    // Registering here makes every instance inject as soon as its context becomes available.
    registerContextListener();
  }
}
