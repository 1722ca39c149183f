package flipboard.activities;

import com.flipboard.branch.BranchRepository;

import inject.Factory;

public final class AccountLoginViewModelFactory implements Factory {
  public static AccountLoginActivity.AccountLoginViewModel newInstance(BranchRepository branchRepository) {
    return new AccountLoginActivity.AccountLoginViewModel(branchRepository);
  }
}
