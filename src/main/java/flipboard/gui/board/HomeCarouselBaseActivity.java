package flipboard.gui.board;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.managers.ActivityComponentManager;

import flipboard.activities.BaseActivity;

import hilt.Casts;
import hilt.ComponentHolder;

import listeners.ContextAvailableListener;

import viewmodels.ViewModelFactories;

public abstract class HomeCarouselBaseActivity extends BaseActivity implements ComponentHolder {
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

  private boolean injected = false;

  protected void injectOnce() {
    if (!injected) {
      injected = true;
      
      HomeCarouselInjector injector = (HomeCarouselInjector) generatedComponent();
      injector.inject((HomeCarouselActivity) Casts.cast(this));
    }
  }

  private void registerContextListener() {
    this.addOnContextAvailableListener(new ContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        injectOnce();
      }
    });
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    return ViewModelFactories.getActivityFactory(this,
        super.getDefaultViewModelProviderFactory());
  }

  HomeCarouselBaseActivity() {
    registerContextListener();
  }
}
