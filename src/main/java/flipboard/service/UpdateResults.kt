/*
 * Mutable update outcome: a discovered revision number, zero by default, and a flag for finding a
 * new user id.
 */
package flipboard.service

internal data class UpdateResults(var discoveredNewRevision: Int = 0, var foundNewUserId: Boolean = false)
