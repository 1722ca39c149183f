/*
 * Returns a fixed, fully qualified view model class name as a string.
 */
package flipboard.activities;

public final class ViewModelClassName {
  public static String getClassName() {
    return "flipboard.activities.FirstLaunchCoverViewModel";
  }
}
