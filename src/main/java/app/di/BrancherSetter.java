/*
 * Writes the repository into the application's branch field. DaggerAppComponent calls this from
 * inject().
 */
package app.di;

import com.flipboard.branch.BranchRepository;

import flipboard.app.FlipboardApplication;

public final class BrancherSetter {
    public static void setBranch(FlipboardApplication app, BranchRepository branch) {
        app.branch = branch;
    }
}
