/*
 * Supplies the two-string callback from ShareActions.INSTANCE.getIdentifyUser(). Both get() and
 * provideAction() return that same call, and a null result throws NullPointerException.
 */
package app.di;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ActionProvider implements Provider {
  @Override
  public kotlin.jvm.functions.Function2<String, String, kotlin.Unit> get() {
    return provideAction();
  }

  public static kotlin.jvm.functions.Function2<String, String, kotlin.Unit> provideAction() {
    return Preconditions.checkNotNullFromProvides(ShareActions.INSTANCE.getIdentifyUser());
  }
}
