package flipboard.activities;

import checks.Preconditions;

import inject.Factory;

public final class ViewModelClassNameProvider implements Factory {
  public static String getClassName() {
    return Preconditions.d(ViewModelClassName.getClassName());
  }
}
