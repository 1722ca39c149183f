package app.di;

import com.flipboard.branch.BranchHelper;

import ii.b_2;

import ul.a_2;

public final class BranchProvider implements a_2 {
  @Override
  public BranchHelper get() {
    return provideBranch();
  }

  public static BranchHelper provideBranch() {
    return b_2.d(ShareActions.INSTANCE.getBranchSdk());
  }
}
