/*
 * Decides whether a link opens with the button flow. Its source domain must be listed, and its
 * host must not be an excluded subdomain. No excluded query parameter may be present, unless one
 * of that parameter's values is in its exception list.
 */
package flipboard.model

data class ButtonDomainConfig(
    val domains: List<String> = emptyList(),
    private val excludeParams: List<String> = emptyList(),
    private val excludeSubdomains: List<String> = emptyList(),
    private val excludeParamsExceptions: Map<String, List<String>> = emptyMap(),
    val pubRefParam: String? = null,
    val pubRefMapping: Map<String, String> = emptyMap(),
    val requireDisclaimer: Boolean = false
) {
    fun shouldOpenWithButton(sourceDomain: String, hostName: String, queryParameters: Map<String, Collection<String>> = emptyMap()): Boolean {
        fun shouldNotOpenWithButton(): Boolean {
            if (queryParameters.isEmpty()) return false
            queryParameters.entries.forEach {
                val exceptions = excludeParamsExceptions[it.key]
                if (it.key in excludeParams) {
                    // Example: excludeParams is [ref] and exceptions map ref to [ok]. Then
                    // ref=[ok, x] keeps the button, while ref=[x], or no exception entry at all,
                    // blocks it.
                    if (exceptions == null || !it.value.any { value -> value in exceptions }) return true
                }
            }
            return false
        }

        return sourceDomain in domains && hostName !in excludeSubdomains && !shouldNotOpenWithButton()
    }

    companion object {
        const val PUB_REF_FALLBACK_KEY = "*"
    }
}
