package flipboard.gui.board;

import checks.NullChecks;

import inject.ValueProvider;

public final class HomeViewModelKeys implements ValueProvider {
  public static String homeViewModelKey() {
    return NullChecks.checkProvided(HomeViewModelNames.homeViewModelClassName());
  }
}
