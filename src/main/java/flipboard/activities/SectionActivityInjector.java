/*
 * Declares the Dagger method that injects a SectionActivity's dependencies.
 */
package flipboard.activities;

public interface SectionActivityInjector {
  void injectSectionActivity(SectionActivity sectionActivity);
}
