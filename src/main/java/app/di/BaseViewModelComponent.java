package app.di;

import hi.a_2;

public abstract class BaseViewModelComponent implements ci.c_2, fi.c_2.b_2, a_2 {
}
