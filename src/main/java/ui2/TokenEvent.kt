/*
 * Push event carrying a newly received FCM token.
 */
package ui2

class TokenEvent(private val token: String) : PushEvent()
