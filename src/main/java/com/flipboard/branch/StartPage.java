/*
 * Lazily builds one ActivityComponentManager per activity using double-checked locking, and
 * exposes that manager's generated component. It also layers Hilt's view model factory over the
 * factory AppCompatActivity provides.
 */
package com.flipboard.branch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManager;

/** Hilt base of {@link BranchLaunchActivity}: gives it the activity component and Hilt's view model factory (it has no injected fields). */
public abstract class StartPage extends AppCompatActivity implements GeneratedComponentManager<Object> {
    /**
     * Volatile, so a thread that sees a non-null value also sees a fully constructed manager.
     */
    private volatile ActivityComponentManager componentManager;

    private final Object componentLock = new Object();

    public final ActivityComponentManager getComponentManager() {
        // The first check skips the lock once the manager exists; the second check, inside the
        // lock, makes sure only one manager is created when two threads race.
        if (componentManager == null) {
            synchronized (componentLock) {
                if (componentManager == null) {
                    componentManager = new ActivityComponentManager(this);
                }
            }
        }
        return componentManager;
    }

    @Override
    public final Object generatedComponent() {
        return getComponentManager().generatedComponent();
    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // The superclass factory is passed in as the delegate for view models that Hilt does not
        // provide.
        return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
    }
}
