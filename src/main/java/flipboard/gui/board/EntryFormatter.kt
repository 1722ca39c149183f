/*
 * Formats a map entry as key=value, with collection values comma-joined, so a to [1, 2] gives
 * a=1,2.
 */
package flipboard.gui.board

object EntryFormatter : (Map.Entry<String, Any?>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, Any?>): CharSequence {
        return when (val value = entry.value) {
            is Collection<*> -> entry.key + "=" + value.joinToString(",")
            else -> entry.key + "=" + value
        }
    }
}
