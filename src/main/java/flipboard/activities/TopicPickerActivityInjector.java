/*
 * Injection entry point that HiltTopicPickerActivity.inject() calls for this activity.
 */
package flipboard.activities;

public interface TopicPickerActivityInjector {
  void injectTopicPickerActivity(TopicPickerActivity flipboardActivity);
}
