/*
 * Adapts logToServer into a two-argument function taking a throwable and an optional message.
 */
package app.di

import app.ads2.logToServer

internal object LogToServerFunction : Function2<Throwable, String?, Unit> {
    override fun invoke(p1: Throwable, p2: String?) {
        logToServer(p1, p2)
    }
}
