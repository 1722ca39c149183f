package app.di;

import ii.b_2;

import ul.a_2;

public final class ActionProvider implements a_2 {
  @Override
  public gm.p_2<String, String, vl.e0_2> get() {
    return provideAction();
  }

  public static gm.p_2<String, String, vl.e0_2> provideAction() {
    return b_2.d(ShareActions.INSTANCE.getIdentifyUser());
  }
}
