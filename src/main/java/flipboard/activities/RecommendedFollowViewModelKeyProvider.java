/*
 * Dagger factory that returns the recommended follow view model key and fails if that key is ever
 * null.
 */
package flipboard.activities;

import dagger.internal.Preconditions;

import dagger.internal.Factory;

public final class RecommendedFollowViewModelKeyProvider implements Factory<String> {
  @Override
  public String get() {
    return getViewModelKey();
  }

  public static String getViewModelKey() {
    return Preconditions.checkNotNullFromProvides(RecommendedFollowViewModelKey.getViewModelClassName());
  }
}
