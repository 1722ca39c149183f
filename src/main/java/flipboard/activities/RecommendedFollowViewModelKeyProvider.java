package flipboard.activities;

import keys.ViewModelKeys;

import di.ViewModelBinding;

public final class RecommendedFollowViewModelKeyProvider implements ViewModelBinding {
  public static String getViewModelKey() {
    return ViewModelKeys.keyFor(RecommendedFollowViewModelKey.getViewModelClassName());
  }
}
