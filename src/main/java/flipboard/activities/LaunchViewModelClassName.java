/*
 * Supplies the fixed class-name string flipboard.activities.LaunchViewModel.
 */
package flipboard.activities;

public final class LaunchViewModelClassName {
  public static String getClassName() {
    return "flipboard.activities.LaunchViewModel";
  }
}
