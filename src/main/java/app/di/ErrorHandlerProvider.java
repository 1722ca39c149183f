package app.di;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ErrorHandlerProvider implements Provider {
  @Override
  public gm.p_2<Throwable, String, vl.e0_2> get() {
    return provideErrorHandler();
  }

  public static gm.p_2<Throwable, String, vl.e0_2> provideErrorHandler() {
    return Preconditions.checkNotNullFromProvides(ShareActions.INSTANCE.getErrorLogger());
  }
}
