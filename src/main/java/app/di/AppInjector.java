/*
 * The root component implements this so the application can pass itself in for field injection.
 */
package app.di;

import flipboard.app.FlipboardApplication;

public interface AppInjector {
    void inject(FlipboardApplication app);
}
