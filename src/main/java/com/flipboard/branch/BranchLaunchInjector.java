package com.flipboard.branch;

/** Hilt entry point that injects {@link BranchLaunchActivity}. */
public interface BranchLaunchInjector {
  void injectBranchLaunchActivity(BranchLaunchActivity activity);
}
