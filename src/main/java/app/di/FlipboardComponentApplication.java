/*
 * Application base class that owns the root DaggerAppComponent and injects the application into it
 * at startup. ApplicationComponentManager builds the component lazily from a module that wraps
 * this application, and onCreate() forces that build.
 */
package app.di;

import android.app.Application;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;

import flipboard.app.FlipboardApplication;

import dagger.hilt.android.internal.modules.ApplicationContextModule;

import dagger.hilt.internal.GeneratedComponentManagerHolder;

/**
 * The base class for Application subclasses to extend.
 */
public abstract class FlipboardComponentApplication extends Application implements GeneratedComponentManagerHolder {
  /**
   * The ComponentSupplier runs only when the manager first needs the component, and the manager
   * then keeps returning that same instance.
   */
  private final ApplicationComponentManager componentManager =
      new ApplicationComponentManager(new ComponentSupplier() {
        @Override
        public Object get() {
          return DaggerAppComponent.builder()
              .applicationContextModule(new ApplicationContextModule(FlipboardComponentApplication.this))
              .build();
        }
      });

  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  /**
   * Injection runs before super.onCreate(). The cast throws ClassCastException unless this
   * instance is a FlipboardApplication.
   */
  @Override
  public void onCreate() {
    ((AppInjector) generatedComponent()).inject((FlipboardApplication) dagger.hilt.internal.UnsafeCasts.unsafeCast(this));
    super.onCreate();
  }
}
