/*
 * View-model component type that joins Hilt's view-model scope with the entry point that exposes
 * the view-model provider map.
 */
package app.di;

import dagger.hilt.internal.GeneratedComponent;

public abstract class BaseViewModelComponent implements dagger.hilt.android.components.ViewModelComponent, dagger.hilt.android.internal.lifecycle.HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
}
