// Stand-in for the Microsoft App Center SDK, which this build can't include: starting it does nothing and no service ever runs.
package com.microsoft.appcenter;

import android.app.Application;

public final class AppCenter {
    private AppCenter() {
    }

    @SafeVarargs
    public static void start(Application application, String appSecret, Class<?>... services) {
    }
}
