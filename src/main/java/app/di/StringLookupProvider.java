/*
 * Returns the one-string callback from ShareActions.INSTANCE.getLaunchActivityAction for a
 * Context. DaggerAppComponent calls it with the application context for each BranchViewModel, and
 * a null result throws NullPointerException.
 */
package app.di;

import android.content.Context;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class StringLookupProvider implements Provider {
  // Needs a Context; callers use provideStringLookup(Context) instead.
  @Override
  public kotlin.jvm.functions.Function1<String, kotlin.Unit> get() {
    throw new UnsupportedOperationException();
  }

  public static kotlin.jvm.functions.Function1<String, kotlin.Unit> provideStringLookup(Context context) {
    return Preconditions.checkNotNullFromProvides(ShareActions.INSTANCE.getLaunchActivityAction(context));
  }
}
