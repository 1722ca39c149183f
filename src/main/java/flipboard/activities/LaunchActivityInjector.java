/*
 * Injection entry point that HiltAppCompatActivity.inject() calls with itself cast to
 * LaunchActivity.
 */
package flipboard.activities;

public interface LaunchActivityInjector {
  void injectLaunchActivity(LaunchActivity flipboardActivity);
}
