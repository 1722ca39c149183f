package flipboard.activities;

import checks.Preconditions;

import inject.Factory;

public final class ViewModelKeyProvider implements Factory {
  public static String getClassName() {
    return Preconditions.d(ViewModelKey.getClassName());
  }
}
