package app.di;

import flipboard.service.FlipboardManager;

import ii.b_2;

import ul.a_2;

public final class ConfigProvider implements a_2 {
  // Needs a FlipboardManager; callers use provideConfig(FlipboardManager) instead.
  @Override
  public gm.l_2<String, String> get() {
    throw new UnsupportedOperationException();
  }

  public static gm.l_2<String, String> provideConfig(FlipboardManager flipboardManager) {
    return b_2.d(ShareActions.INSTANCE.getShortenUrl(flipboardManager));
  }
}
