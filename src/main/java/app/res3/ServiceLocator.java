/*
 * Exposes one shared page controller, created once when the class first loads.
 */
package app.res3;

public final class ServiceLocator {
    
    public static final pages.PageController pageController;
    
    static {
        pageController = new pages.DefaultPageController();
    }
}
