/*
 * Declares the Dagger method that injects a FlipboardLocalTvActivity's dependencies.
 */
package flipboard.activities;

public interface FlipboardLocalTvActivityInjector {
  void injectFlipboardLocalTvActivity(FlipboardLocalTvActivity flipboardLocalTvActivity);
}
