// Stand-in for App Center Crashes, which this build can't include: the listener is kept but no crash report is ever produced.
package com.microsoft.appcenter.crashes;

public final class Crashes {
    private static CrashesListener listener;

    private Crashes() {
    }

    public static void setListener(CrashesListener crashesListener) {
        listener = crashesListener;
    }
}
