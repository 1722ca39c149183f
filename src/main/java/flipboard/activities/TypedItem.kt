/*
 * Sealed base for items carrying an integer type and an optional topic name.
 */
package flipboard.activities

sealed class TypedItem(val type: Int, val topicName: String?)
