package flipboard.activities;

import com.flipboard.branch.BranchRepository;

import di.ViewModelBinding;

public final class TopicPickerViewModelFactory implements ViewModelBinding {
  public static TopicPickerActivity.TopicPickerViewModel createViewModel(BranchRepository repository) {
    return new TopicPickerActivity.TopicPickerViewModel(repository);
  }
}
