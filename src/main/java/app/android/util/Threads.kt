package app.android.util

import android.os.Looper

/** Whether the calling thread is the main (UI) thread. */
fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
