/*
 * Dagger factory for the topic picker view model, which is built around a BranchRepository taken
 * from the injected provider.
 */
package flipboard.activities;

import com.flipboard.branch.BranchRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TopicPickerViewModelFactory implements Factory<TopicPickerActivity.TopicPickerViewModel> {
  private final Provider<BranchRepository> branchRepositoryProvider;

  public TopicPickerViewModelFactory(Provider<BranchRepository> branchRepositoryProvider) {
    this.branchRepositoryProvider = branchRepositoryProvider;
  }

  @Override
  public TopicPickerActivity.TopicPickerViewModel get() {
    // Each get reads the provider again and builds a new view model; createViewModel does the same
    // for callers that already hold a repository.
    return createViewModel(branchRepositoryProvider.get());
  }

  public static TopicPickerActivity.TopicPickerViewModel createViewModel(BranchRepository repository) {
    return new TopicPickerActivity.TopicPickerViewModel(repository);
  }
}
