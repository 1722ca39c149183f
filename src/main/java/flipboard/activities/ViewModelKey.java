/*
 * Returns a fixed, fully qualified nested view model class name string.
 */
package flipboard.activities;

public final class ViewModelKey {
  public static String getClassName() {
    return "flipboard.activities.AccountLoginActivity$AccountLoginViewModel";
  }
}
