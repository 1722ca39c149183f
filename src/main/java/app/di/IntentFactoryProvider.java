/*
 * Gets, for a given Context, the function from ShareActions.INSTANCE.getBranchInviteIntent that
 * maps a string and a BranchProperties to an Intent. DaggerAppComponent calls it with the
 * application context.
 */
package app.di;

import android.content.Context;
import android.content.Intent;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class IntentFactoryProvider implements Provider {
  // Needs a Context; callers use provideIntentFactory(Context) instead.
  @Override
  public kotlin.jvm.functions.Function2<String, model.BranchProperties, Intent> get() {
    throw new UnsupportedOperationException();
  }

  /**
   * A null result from that getter throws NullPointerException.
   */
  public static kotlin.jvm.functions.Function2<String, model.BranchProperties, Intent> provideIntentFactory(Context context) {
    return Preconditions.checkNotNullFromProvides(ShareActions.INSTANCE.getBranchInviteIntent(context));
  }
}
