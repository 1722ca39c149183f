package app.di;

import android.content.Context;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class StringLookupProvider implements Provider {
  // Needs a Context; callers use provideStringLookup(Context) instead.
  @Override
  public gm.l_2<String, vl.e0_2> get() {
    throw new UnsupportedOperationException();
  }

  public static gm.l_2<String, vl.e0_2> provideStringLookup(Context context) {
    return Preconditions.checkNotNullFromProvides(ShareActions.INSTANCE.getLaunchActivityAction(context));
  }
}
