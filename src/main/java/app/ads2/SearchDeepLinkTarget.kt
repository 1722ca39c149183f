/*
 * Deep-link target that carries the search keyword.
 */
package app.ads2

class SearchDeepLinkTarget(val keyword: String) : DeepLinkTarget()
