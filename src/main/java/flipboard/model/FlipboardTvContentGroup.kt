/*
 * Holds an optional remote id and subhead, both null by default.
 */
package flipboard.model

class FlipboardTvContentGroup(val remoteId: String? = null, val subhead: String? = null)
