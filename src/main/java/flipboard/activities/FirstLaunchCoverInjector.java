/*
 * Declares the hook through which a first-launch cover activity receives its injected
 * dependencies.
 */
package flipboard.activities;

public interface FirstLaunchCoverInjector {
  void injectFirstLaunchCoverActivity(FirstLaunchCoverActivity firstLaunchCoverActivity);
}
