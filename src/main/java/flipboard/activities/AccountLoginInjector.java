/*
 * Declares the call that injects dependencies into an AccountLoginActivity instance.
 */
package flipboard.activities;

public interface AccountLoginInjector {
  void injectAccountLoginActivity(AccountLoginActivity flipboardActivity);
}
