package flipboard.gui

import android.content.Context
import androidx.annotation.ColorRes

/** A color resource looked up on first use */
fun Context.bindColor(@ColorRes id: Int): Lazy<Int> = ViewBindings.bindColor(this, id)
