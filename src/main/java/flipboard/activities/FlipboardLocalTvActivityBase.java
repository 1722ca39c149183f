/*
 * Connects the local TV activity to Hilt dependency injection. Once the activity's context is
 * available, a registered listener calls inject(). inject() gets the activity component through a
 * lazily created component manager and passes the activity to FlipboardLocalTvActivityInjector, at
 * most once per instance. The default view model factory is Hilt's activity factory wrapping the
 * superclass factory.
 */
package flipboard.activities;

import android.content.Context;

import androidx.activity.contextaware.OnContextAvailableListener;
import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.internal.managers.ActivityComponentManager;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;

import dagger.hilt.internal.GeneratedComponentManager;
import dagger.hilt.internal.UnsafeCasts;

public abstract class FlipboardLocalTvActivityBase extends FlipboardActivity implements GeneratedComponentManager<Object> {
	/**
	 * Created on the first getComponentManager call; the volatile field and the lock ensure that
	 * concurrent first calls build only one manager.
	 */
	private volatile ActivityComponentManager componentManager;
	private final Object lock = new Object();
	private boolean injected = false;
	
	FlipboardLocalTvActivityBase() {
		registerInjectionListener();
	}
	
	private void registerInjectionListener() {
		addOnContextAvailableListener(new OnContextAvailableListener() {
			@Override public void onContextAvailable(Context context) {
				inject();
			}
		});
	}
	
	public final ActivityComponentManager getComponentManager() {
		if (componentManager == null) {
			synchronized (lock) {
				if (componentManager == null) {
					componentManager = createComponentManager();
				}
			}
		}
		return componentManager;
	}
	
	/**
	 * Creates the component manager.
	 */
	protected ActivityComponentManager createComponentManager() {
		return new ActivityComponentManager(this);
	}
	
	protected void inject() {
		if (!injected) {
			// Set before injecting, so any later call returns at once.
			injected = true;
			((FlipboardLocalTvActivityInjector) generatedComponent()).injectFlipboardLocalTvActivity(UnsafeCasts.unsafeCast(this));
		}
	}

	@Override
	public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
		return DefaultViewModelFactories.getActivityFactory(
				this,
				super.getDefaultViewModelProviderFactory()
		);
	}

	/**
	 * Every call goes through getComponentManager, so the first call here also creates the
	 * manager.
	 */
	@Override public final Object generatedComponent() {
		return getComponentManager().generatedComponent();
	}
}
