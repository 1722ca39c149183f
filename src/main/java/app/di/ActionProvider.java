package app.di;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ActionProvider implements Provider {
  @Override
  public gm.p_2<String, String, vl.e0_2> get() {
    return provideAction();
  }

  public static gm.p_2<String, String, vl.e0_2> provideAction() {
    return Preconditions.checkNotNullFromProvides(ShareActions.INSTANCE.getIdentifyUser());
  }
}
