/*
 * Builds the initial logger map: one enabled DebugLogger per key saved in logPrefs, which
 * DebugLogger.init must set before this runs.
 */
package app.ads2

import androidx.collection.ArrayMap

internal object LoggerInit : () -> ArrayMap<String, DebugLogger> {
  override fun invoke(): ArrayMap<String, DebugLogger> {
    val loggers = ArrayMap<String, DebugLogger>()
    DebugLogger.logPrefs.all.keys
      .forEach {
        val l = DebugLogger(it, true)
        loggers[l.name] = l
      }
    return loggers
  }
}
