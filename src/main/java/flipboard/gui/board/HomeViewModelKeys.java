/*
 * Dagger factory providing the home view model's class name as a key; a null name throws.
 */
package flipboard.gui.board;

import dagger.internal.Preconditions;

import dagger.internal.Factory;

public final class HomeViewModelKeys implements Factory<String> {
  @Override
  public String get() {
    return homeViewModelKey();
  }

  public static String homeViewModelKey() {
    return Preconditions.checkNotNullFromProvides(HomeViewModelNames.homeViewModelClassName());
  }
}
