package flipboard.activities;

import keys.ViewModelKeys;

import di.ViewModelBinding;

public final class TopicPickerViewModelKeyProvider implements ViewModelBinding {
  public static String getViewModelKey() {
    return ViewModelKeys.keyFor(TopicPickerViewModelKey.getViewModelClassName());
  }
}
