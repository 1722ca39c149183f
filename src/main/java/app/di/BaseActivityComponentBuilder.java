package app.di;

import ci.b_2;

import dagger.hilt.android.internal.managers.a_2;

public abstract class BaseActivityComponentBuilder implements b_2, a_2.a_3, dagger.hilt.android.internal.managers.b_2.d_2, hi.a_2 {}
