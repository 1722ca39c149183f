/*
 * Supplies the BranchHelper from ShareActions.INSTANCE.getBranchSdk(). A null value throws
 * NullPointerException, and get() delegates to provideBranch().
 */
package app.di;

import com.flipboard.branch.BranchHelper;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BranchProvider implements Provider {
  @Override
  public BranchHelper get() {
    return provideBranch();
  }

  public static BranchHelper provideBranch() {
    return Preconditions.checkNotNullFromProvides(ShareActions.INSTANCE.getBranchSdk());
  }
}
