package flipboard.gui

import android.content.Context
import androidx.annotation.IntegerRes

/** An integer resource looked up on first use */
fun Context.bindInteger(@IntegerRes id: Int): Lazy<Int> = lazy(LazyThreadSafetyMode.NONE) { resources.getInteger(id) }
