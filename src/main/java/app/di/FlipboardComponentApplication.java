package app.di;

import android.app.Application;

import dagger.hilt.android.internal.managers.d_2;
import dagger.hilt.android.internal.managers.e_2;

import flipboard.app.FlipboardApplication;

import gi.a_2;

import hi.b_2;

/**
 * The base class for Application subclasses to extend.
 */
public abstract class FlipboardComponentApplication extends Application implements b_2 {
  private final d_2 componentManager =
      new d_2(new e_2() {
        @Override
        public Object get() {
          return DaggerAppComponent.builder()
              .applicationContextModule(new a_2(FlipboardComponentApplication.this))
              .build();
        }
      });

  public final d_2 componentManager() {
    return componentManager;
  }

  @Override
  public final Object i() {
    return componentManager().i();
  }

  @Override
  public void onCreate() {
    ((AppInjector) i()).inject((FlipboardApplication) hi.c_2.a(this));
    super.onCreate();
  }
}
