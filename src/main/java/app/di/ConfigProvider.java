/*
 * Turns a FlipboardManager into the string-to-string function from
 * ShareActions.INSTANCE.getShortenUrl. DaggerAppComponent passes that function as the rewrite-URL
 * argument when it builds the repository.
 */
package app.di;

import flipboard.service.FlipboardManager;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ConfigProvider implements Provider {
  // Needs a FlipboardManager; callers use provideConfig(FlipboardManager) instead.
  @Override
  public kotlin.jvm.functions.Function1<String, String> get() {
    throw new UnsupportedOperationException();
  }

  /**
   * A null result from getShortenUrl throws NullPointerException.
   */
  public static kotlin.jvm.functions.Function1<String, String> provideConfig(FlipboardManager flipboardManager) {
    return Preconditions.checkNotNullFromProvides(ShareActions.INSTANCE.getShortenUrl(flipboardManager));
  }
}
