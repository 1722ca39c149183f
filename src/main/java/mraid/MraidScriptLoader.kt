/*
 * Reads the mraid.js asset once as UTF-8 text and caches it, so later calls return the stored
 * string.
 */
package mraid

import android.content.Context
import okio.buffer
import okio.source
import java.io.IOException
import java.nio.charset.Charset

object MraidScriptLoader {
    private var script: String? = null

    /**
     * The lock makes the cache check and store one step; a failed read caches the empty result, so
     * it is never retried.
     */
    @Synchronized
    fun loadMraidScript(context: Context): String {
        return script ?: (try {
            context.assets.open("mraid.js").source().buffer().use {
                it.readString(Charset.forName("UTF-8"))
            }
        } catch (e: IOException) {
            e.printStackTrace()
            ""
        }).also { script = it }
    }
}
