/*
 * Component contract that injects members into a HomeCarouselActivity.
 */
package flipboard.gui.board;

public interface HomeCarouselInjector {
  public void injectHomeCarouselActivity(HomeCarouselActivity homeCarouselActivity);
}
