/*
 * Renders a map entry as key=value, with null printed as "null".
 */
package app.ads2

internal object MapEntryFormatter : ((Map.Entry<String, Any?>) -> CharSequence) {
    override fun invoke(it: Map.Entry<String, Any?>): CharSequence {
        return "${it.key}=${it.value}"
    }
}
