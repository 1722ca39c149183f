/*
 * Sealed root of the events FcmRegistrar posts to its queue.
 */
package ui2

sealed class PushEvent
