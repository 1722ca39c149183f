/*
 * Dagger factory that returns ViewModelKey.getClassName() after Dagger's non-null check, from both
 * get() and the static method.
 */
package flipboard.activities;

import dagger.internal.Preconditions;

import dagger.internal.Factory;

public final class ViewModelKeyProvider implements Factory<String> {
  @Override
  public String get() {
    return getClassName();
  }

  public static String getClassName() {
    return Preconditions.checkNotNullFromProvides(ViewModelKey.getClassName());
  }
}
