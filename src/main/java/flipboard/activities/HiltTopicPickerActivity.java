/*
 * Hilt base for TopicPickerActivity. The constructor hooks a context-available listener that runs
 * inject() once. inject() casts the lazily created activity component to
 * TopicPickerActivityInjector and injects this instance. getDefaultViewModelProviderFactory defers
 * to Hilt's activity factory, with the inherited factory as the fallback.
 */
package flipboard.activities;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import androidx.activity.contextaware.OnContextAvailableListener;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

public abstract class HiltTopicPickerActivity extends FlipboardActivity
    implements GeneratedComponentManager<Object> {
  /**
   * Volatile for safe publication, because getComponentManager reads it before taking
   * componentLock.
   */
  private volatile ActivityComponentManager componentManager;

  private final Object componentLock = new Object();

  /**
   * Keeps injection to one run per instance.
   */
  private boolean injected = false;

  HiltTopicPickerActivity() {
        // The listener fires during ComponentActivity.onCreate, so dependencies are present when
        // subclass onCreate code runs after super.
        registerContextListener();
    }

  private void registerContextListener() {
    addOnContextAvailableListener(new OnContextAvailableListener() {
      @Override
      public void onContextAvailable(Context context) {
        inject();
      }
    });
  }

  /**
   * Lazily creates and returns the activity component manager.
   */
  public final ActivityComponentManager getComponentManager() {
    // Double-checked locking: the lock is taken only while the manager is still null, and it is
    // rechecked inside the lock.
    if (componentManager == null) {
      synchronized (componentLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  /** Creates the activity component manager. */
  protected ActivityComponentManager createComponentManager() {
    // Subclasses may override this; it is called only under the lock.
    return new ActivityComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return getComponentManager().generatedComponent();
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((TopicPickerActivityInjector) generatedComponent())
          .injectTopicPickerActivity((TopicPickerActivity) UnsafeCasts.unsafeCast(this));
    }
  }

  @Override
  public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
    // Unknown view models fall through to the inherited factory.
    return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
  }
}
