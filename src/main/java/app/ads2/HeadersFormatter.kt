/*
 * Renders a header entry as key=list, e.g. a=[x, y].
 */
package app.ads2

internal object HeadersFormatter : ((Map.Entry<String, List<String>>) -> CharSequence) {
    override fun invoke(it: Map.Entry<String, List<String>>): CharSequence {
        return "${it.key}=${it.value}"
    }
}
