package app.di;

import ii.b_2;

import ul.a_2;

public final class ErrorHandlerProvider implements a_2 {
  @Override
  public gm.p_2<Throwable, String, vl.e0_2> get() {
    return provideErrorHandler();
  }

  public static gm.p_2<Throwable, String, vl.e0_2> provideErrorHandler() {
    return b_2.d(ShareActions.INSTANCE.getErrorLogger());
  }
}
