package app.ads2

import android.content.Context
import android.content.SharedPreferences
import app.android.util.MessageFormatter
import app.android.util.subscribeOnIo
import app.usage.UsageSessions
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import java.io.IOException
import java.io.InputStreamReader

/**
 * Selectively log things.
 */
class DebugLogger(val name: String, private var enabled: Boolean) {

    /**
     * Read without the lock, so a concurrent setEnabled may not be seen yet.
     */
    val isEnabled
        get () = enabled

    /**
     * Only enabled loggers are stored in prefs, keyed by name, and LoggerInit recreates them
     * enabled on the next load. The toggle line goes through logMessage, so it is printed even
     * when switching off. Requires init(context) first, since logPrefs is lateinit.
     */
    fun setEnabled(b: Boolean) {
        if (enabled != b) {
            enabled = b

            val e = logPrefs.edit()
            if (enabled) {
                e.putBoolean(name, true)
            } else {
                e.remove(name)
            }
            e.apply()

            logMessage(Level.DEBUG, MessageFormatter.format("%s: logging %s", name, if (enabled) "on" else "off"))
        }
    }

    /**
     * Generate a log message.
     *
     * Note that this method is synchronized.
     *
     * @param level logging level
     * @param format format string like "this %s that"
     * @param args arguments to interpolate into format string
     */
    @Synchronized
    private fun logInternal(level: Level, format: String, vararg args: Any?) {
        if (enabled) {
            // The main logger's messages get no prefix; every other logger's read "name: message".
            val msg = if (name == "main") {
                MessageFormatter.format(format, *args)
            } else {
                // prepend the name
                MessageFormatter.format("%s: %s", name, MessageFormatter.format(format, *args))
            }
            logMessage(level, msg)
        }
    }

    /** Log a debug message. */
    fun debug(format: String, vararg args: Any?) {
        logInternal(Level.DEBUG, format, *args)
    }

    /** Log a debug message; short form of [debug]. */
    fun d(format: String, vararg args: Any?) = debug(format, *args)

    /** Log a debug message built only when this logger is enabled. */
    fun d(message: () -> String) {
        // The lambda runs only when enabled, so a disabled logger never builds the string. Passing
        // it as a "%s" argument keeps any % in the text from being read as a format.
        if (enabled) {
            debug("%s", message())
        }
    }

    /** Log a throwable at debug level. */
    fun debugThrowable(t: Throwable) {
        debug("%-E", t)
    }

    /** Log an error message. */
    fun error(format: String, vararg args: Any?) {
        logInternal(Level.ERROR, format, *args)
    }

    fun e(format: String, vararg args: Any?) = error(format, *args)

    fun i(format: String, vararg args: Any) = info(format, *args)

    fun w(format: String, vararg args: Any?) = warn(format, *args)

    /** Log a throwable at error level. */
    fun errorThrowable(t: Throwable) {
        error("%-E", t)
    }

    /** Log an informational message. */
    fun info(format: String, vararg args: Any) {
        logInternal(Level.INFO, format, *args)
    }

    /** Log a warning message. */
    fun warn(format: String, vararg args: Any?) {
        logInternal(Level.WARN, format, *args)
    }

    /** Log a throwable at warning level. */
    fun warnThrowable(t: Throwable) {
        warn("%-e", t)
    }

    enum class Level {
        DEBUG, INFO, WARN, ERROR
    }

    companion object {

        val flipTag: String = "flip"

        /**
         * Created directly rather than through getOrCreate, so it is not in the logger map:
         * getOrCreate("internal") returns a different instance, and this one starts disabled.
         */
        val internal = DebugLogger("internal", false)

        /** The logger for messages of no particular subsystem. */
        val general: DebugLogger
            get() = getOrCreate("general")

        /**
         * Log a formatted message at the given level under the "flipapi" tag, in chunks of at most 2048 chars.
         */
        @JvmStatic
        fun logStatic(level: Level, format: String, vararg args: Any) {
            // Logged in chunks of at most 2048 chars, e.g. 5000 chars go out as 2048, 2048 and
            // 904. An empty message logs nothing.
            val ls = MessageFormatter.format(format, *args)
            val chunkSize = 2048;
            val limit = ls.length
            var offset = 0
            while (offset < limit) {
                val nextChunkSize = chunkSize.coerceAtMost(limit - offset)
                val s = ls.substring(offset, offset + nextChunkSize)
                when (level) {
                    DebugLogger.Level.DEBUG -> android.util.Log.d("flipapi", s)
                    DebugLogger.Level.INFO -> android.util.Log.i("flipapi", s)
                    DebugLogger.Level.WARN -> android.util.Log.w("flipapi", s)
                    DebugLogger.Level.ERROR -> android.util.Log.e("flipapi", s)
                }
                offset += nextChunkSize
            }
        }

        /**
         * Enabled from the start and, like internal, never put in the logger map.
         */
        @JvmField
        val mainLogger = DebugLogger("main", true)

        /** The log tag every logger writes under. */
        @JvmStatic
        val tag: String
            get() = flipTag

        /** The always-enabled main logger. */
        @JvmStatic
        val main: DebugLogger
            get() = mainLogger

        val MAIN: DebugLogger
            get() = mainLogger

        /** Returns the logger named [name], creating it (disabled) if needed. */
        @JvmStatic
        fun create(name: String): DebugLogger = getOrCreate(name)

        /**
         * Declared before the init block so it captures the handler that was installed before this
         * one replaces it.
         */
        private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

        /**
         * Installed on first access to the companion. Each recording step swallows its own failure
         * so the previous handler is always reached.
         */
        init {
            // record the crash, then hand it on to the previous default handler
            Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
                try {
                    UsageSessions.recordCrash(thread, ex)
                } catch (e: Throwable) {
                }

                try {
                    HappyUserTracker.recordCrash()
                } catch (e: Throwable) {
                }

                defaultHandler.uncaughtException(thread, ex);
            }
        }

        /**
         * Read the (truncated) logs for this app.
         * @return text of most recent logs for this pid.
         */
        fun readLogcat(): String? {
            return try {
                // -d dumps and exits, -t 500 keeps the last 500 lines, and --pid limits output to
                // this process. Only an IOException yields null.
                var process = Runtime.getRuntime().exec("logcat -d -v threadtime -t 500 --pid=${android.os.Process.myPid()}");
                InputStreamReader(process.inputStream, Charsets.UTF_8).readText()

            } catch (e: IOException) {
                null
            }
        }

        /**
         * Building the map reads logPrefs, so init(context) must run before the first access.
         */
        private val logs by lazy { LoggerInit.invoke() }

        /**
         * Forces the lazy logger map to load on the io thread, keeping the prefs read off the
         * caller's thread. init(context) must have run first.
         */
        fun loadAsync(): Disposable {
            // touch the logger map on the io thread so that it gets loaded there
            return Observable.empty<Any>()
                    .subscribeOnIo()
                    .doOnComplete { logs.size }
                    .subscribe()
        }

        @JvmStatic
        @Synchronized
        fun init(context: Context) {
            // Must run before setEnabled or any access to the logger map, both of which use
            // logPrefs.
            logPrefs = context.getSharedPreferences("logs", Context.MODE_PRIVATE)
        }

        /**
         * Create a logger if one hasn't been created.
         *
         * @param name logger name, shown in its messages
         * @param enabled if false, the logger's messages are ignored until it is enabled
         * @return a  selective logger
         */
        @Synchronized
        fun getOrCreate(name: String, enabled: Boolean = false): DebugLogger {
            // enabled applies only when the logger is created here; an existing logger keeps its
            // current state.
            var l = logs[name]
            if (l == null) {
                l = DebugLogger(name, enabled)
                logs[name] = l
            }
            return l
        }

        val loggerNames: Collection<String>
            @Synchronized get() {
                // Returns a sorted copy, so callers get a snapshot that cannot change the map.
                return ArrayList(logs.keys).apply { sort() }
            }

        lateinit var logPrefs: SharedPreferences

        /**
         * A debug logger attached to name. If a logger is created by this call,
         * it starts disabled.
         *
         * @param name what you see in debug messages on logcat
         * @return a selective logger
         */
        @JvmStatic
        @Synchronized
        fun get(name: String): DebugLogger {
            return getOrCreate(name)
        }

        @JvmStatic
        fun get2(name: String): DebugLogger = getOrCreate(name)

        /** Mask a string, keeping only its last displayChars characters visible. */
        @JvmStatic
        fun mask(displayChars: Int, s: String?): String {
            // Examples: mask(4, "abcdef123456") gives "****3456", mask(4, "abcd") gives "*abcd",
            // and mask(4, null) gives "n/a".
            if (s == null) {
                return "n/a"
            } else {
                val end =
                        if (s.length > displayChars) {
                            s.substring(s.length - displayChars, s.length)
                        } else {
                            s
                        }
                val prefix = if (s.length <= displayChars) "*" else "****"
                return prefix + end
            }
        }

        /**
         * No enabled check here; callers decide. Chunked at 2048 chars like logStatic.
         */
        internal fun logMessage(level: Level, message: String) {
            val chunkSize = 2048;
            val limit = message.length
            var offset = 0
            while (offset < limit) {
                val nextChunkSize = chunkSize.coerceAtMost(limit - offset)
                val s = message.substring(offset, offset + nextChunkSize)
                when (level) {
                    DebugLogger.Level.DEBUG -> android.util.Log.d(flipTag, s)
                    DebugLogger.Level.INFO -> android.util.Log.i(flipTag, s)
                    DebugLogger.Level.WARN -> android.util.Log.w(flipTag, s)
                    DebugLogger.Level.ERROR -> android.util.Log.e(flipTag, s)
                }
                offset += nextChunkSize
            }
        }
    }
}
