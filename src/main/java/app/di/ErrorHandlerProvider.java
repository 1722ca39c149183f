/*
 * Supplies the (Throwable, String) error callback from ShareActions.INSTANCE.getErrorLogger(), and
 * a null result throws NullPointerException. DaggerAppComponent wraps this callback with
 * wrapErrorLogger before handing it to the repository.
 */
package app.di;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ErrorHandlerProvider implements Provider {
  @Override
  public kotlin.jvm.functions.Function2<Throwable, String, kotlin.Unit> get() {
    return provideErrorHandler();
  }

  public static kotlin.jvm.functions.Function2<Throwable, String, kotlin.Unit> provideErrorHandler() {
    return Preconditions.checkNotNullFromProvides(ShareActions.INSTANCE.getErrorLogger());
  }
}
