/*
 * Supplies the fully qualified class name used as the section feed view model's key.
 */
package flipboard.activities;

public final class SectionFeedViewModelKey {
  public static String getViewModelClassName() {
    return "flipboard.activities.SectionFeedViewModel";
  }
}
