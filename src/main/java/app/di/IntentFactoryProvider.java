package app.di;

import android.content.Context;
import android.content.Intent;

import ii.b_2;

import ul.a_2;

public final class IntentFactoryProvider implements a_2 {
  // Needs a Context; callers use provideIntentFactory(Context) instead.
  @Override
  public gm.p_2<String, l4.a_2, Intent> get() {
    throw new UnsupportedOperationException();
  }

  public static gm.p_2<String, l4.a_2, Intent> provideIntentFactory(Context context) {
    return b_2.d(ShareActions.INSTANCE.getBranchInviteIntent(context));
  }
}
