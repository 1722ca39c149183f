package flipboard.activities;

import checks.Preconditions;

import inject.Factory;

public final class LaunchViewModelClassNameProvider implements Factory {
  public static String getClassName() {
    return Preconditions.d(LaunchViewModelClassName.getClassName());
  }
}
