/*
 * Injection entry point that HiltRecommendedFollowActivity.inject() calls for this activity.
 */
package flipboard.activities;

public interface RecommendedFollowActivityInjector {
  void injectRecommendedFollowActivity(RecommendedFollowActivity flipboardActivity);
}
