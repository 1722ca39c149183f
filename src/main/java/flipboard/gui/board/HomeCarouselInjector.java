package flipboard.gui.board;

public interface HomeCarouselInjector {
  public void inject(HomeCarouselActivity homeCarouselActivity);
}
