package app.di;

import flipboard.service.FlipboardManager;

import ii.b_2;

import ul.a_2;

public final class AccountServiceProvider implements a_2 {
  @Override
  public FlipboardManager get() {
    return provideAccountService();
  }

  public static FlipboardManager provideAccountService() {
    return b_2.d(ShareActions.INSTANCE.getFlipboardManager());
  }
}
