/*
 * Wraps a received data message map and its context as a push event.
 */
package ui2

import android.content.Context

class DataMessageEvent(private val context: Context, private val data: Map<String, String>) : PushEvent()
