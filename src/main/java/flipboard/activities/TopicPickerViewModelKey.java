/*
 * Supplies the nested class name, with its $ separator, used as the topic picker view model's key.
 */
package flipboard.activities;

public final class TopicPickerViewModelKey {
  public static String getViewModelClassName() {
    return "flipboard.activities.TopicPickerActivity$TopicPickerViewModel";
  }
}
