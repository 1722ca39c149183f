/*
 * Supplies the FlipboardManager from ShareActions.INSTANCE.getFlipboardManager(), and throws
 * NullPointerException when that getter returns null.
 */
package app.di;

import flipboard.service.FlipboardManager;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AccountServiceProvider implements Provider {
  @Override
  public FlipboardManager get() {
    return provideAccountService();
  }

  public static FlipboardManager provideAccountService() {
    return Preconditions.checkNotNullFromProvides(ShareActions.INSTANCE.getFlipboardManager());
  }
}
