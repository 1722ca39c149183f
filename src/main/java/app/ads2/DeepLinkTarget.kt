/*
 * Sealed root type for deep-link destinations, with search and unspecified subclasses.
 */
package app.ads2

sealed class DeepLinkTarget
