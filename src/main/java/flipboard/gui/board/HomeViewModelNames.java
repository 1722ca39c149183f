/*
 * Supplies the binary class name of the nested home view model.
 */
package flipboard.gui.board;

public final class HomeViewModelNames {
  public static String homeViewModelClassName() {
    return "flipboard.gui.board.HomeCarouselActivity$HomeViewModel";
  }
}
