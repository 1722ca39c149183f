package app.di;

import android.content.Context;

import ii.b_2;

import ul.a_2;

public final class StringLookupProvider implements a_2 {
  // Needs a Context; callers use provideStringLookup(Context) instead.
  @Override
  public gm.l_2<String, vl.e0_2> get() {
    throw new UnsupportedOperationException();
  }

  public static gm.l_2<String, vl.e0_2> provideStringLookup(Context context) {
    return b_2.d(ShareActions.INSTANCE.getLaunchActivityAction(context));
  }
}
