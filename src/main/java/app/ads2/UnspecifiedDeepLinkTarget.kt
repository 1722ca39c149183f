/*
 * Deep-link target with no data, distinct from the search target.
 */
package app.ads2

class UnspecifiedDeepLinkTarget : DeepLinkTarget()
