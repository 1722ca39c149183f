package flipboard.activities;

import keys.ViewModelKeys;

import di.ViewModelBinding;

public final class SectionFeedViewModelKeyProvider implements ViewModelBinding {
  public static String getViewModelKey() {
    return ViewModelKeys.keyFor(SectionFeedViewModelKey.getViewModelClassName());
  }
}
