package com.flipboard.branch;

import dagger.internal.Factory;

/** Hilt's key for {@link BranchViewModel} in the map of view model factories. */
public final class BranchViewModelKeyProvider implements Factory<String> {
  @Override
  public String get() {
    return getViewModelKey();
  }

  public static String getViewModelKey() {
    return "com.flipboard.branch.BranchViewModel";
  }
}
