/*
 * Dagger factory for AccountLoginViewModel. Each get() asks the provider for a BranchRepository
 * and passes it to newInstance, which calls the view model's constructor. Code that already holds
 * a repository can call the static newInstance directly.
 */
package flipboard.activities;

import com.flipboard.branch.BranchRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AccountLoginViewModelFactory implements Factory<AccountLoginActivity.AccountLoginViewModel> {
  private final Provider<BranchRepository> branchRepositoryProvider;

  public AccountLoginViewModelFactory(Provider<BranchRepository> branchRepositoryProvider) {
    this.branchRepositoryProvider = branchRepositoryProvider;
  }

  @Override
  public AccountLoginActivity.AccountLoginViewModel get() {
    // The provider is read on every call, so each view model gets whatever instance the provider
    // hands out at that moment.
    return newInstance(branchRepositoryProvider.get());
  }

  public static AccountLoginActivity.AccountLoginViewModel newInstance(BranchRepository branchRepository) {
    return new AccountLoginActivity.AccountLoginViewModel(branchRepository);
  }
}
