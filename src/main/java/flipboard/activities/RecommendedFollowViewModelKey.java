/*
 * Supplies the fully qualified class name that serves as the recommended follow view model's key.
 */
package flipboard.activities;

public final class RecommendedFollowViewModelKey {
  public static String getViewModelClassName() {
    return "flipboard.activities.RecommendedFollowViewModel";
  }
}
