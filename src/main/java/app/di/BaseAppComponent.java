package app.di;

import dagger.hilt.android.internal.managers.b_2;

import hi.a_2;

public abstract class BaseAppComponent implements b_2.b_3, a_2, AppInjector, BranchRepositoryEntryPoint {}
