package app.di;

import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager;

import dagger.hilt.internal.GeneratedComponent;

public abstract class BaseAppComponent implements ActivityRetainedComponentManager.ActivityRetainedComponentBuilderEntryPoint, GeneratedComponent, AppInjector, BranchRepositoryEntryPoint {}
