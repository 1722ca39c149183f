/*
 * Keeps one logger per name in a static map, each with an enabled switch. Instance methods format
 * through MessageFormatter, and only enabled loggers write. Switches come from the "logs" shared
 * preferences: init must run first for getOrCreate to read a stored value, and setup copies every
 * stored entry onto existing loggers and creates those not yet requested. Named loggers write
 * under the "flip" tag, non-main ones prefixing their name. The static log methods use a separate
 * tag and ignore the switches.
 */
package app.ads2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import app.android.util.MessageFormatter;
import kotlin.jvm.functions.Function0;

/**
 * Named logger, enabled selectively, that writes through android.util.Log.
 */
public class FlipLog {

    public enum Level {
        DEBUG, INFO, WARN, ERROR
    }

    public static final String tag = "flip";
    public static final String appTag = tag;
    public static final String flipTag = tag;

    private static final String API_TAG = "flipapi";
    private static final int CHUNK_SIZE = 2048;
    /**
     * Declared before the static logger fields, so it exists when their initialisers call
     * getOrCreate.
     */
    private static final Map<String, FlipLog> loggers = new HashMap<>();
    private static SharedPreferences prefs;

    /**
     * Static fields are set when the class loads, which precedes any init call, so prefs is still
     * null here and main starts enabled; only setup can apply a stored value to it.
     */
    public static final FlipLog main = getOrCreate("main", true);
    public static final FlipLog MAIN = main;
    public static final FlipLog mainLogger = main;
    public static final FlipLog root = main;
    public static final FlipLog ROOT = main;
    public static final FlipLog DEFAULT = main;
    public static final FlipLog internal = getOrCreate("internal", false);

    private final String name;
    public boolean enabled;

    private FlipLog(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void debug(String format, Object... args) {
        logInternal(Level.DEBUG, format, args);
    }

    public void info(String format, Object... args) {
        logInternal(Level.INFO, format, args);
    }

    public void warn(String format, Object... args) {
        logInternal(Level.WARN, format, args);
    }

    public void error(String format, Object... args) {
        logInternal(Level.ERROR, format, args);
    }

    public void d(String format, Object... args) {
        // When the only argument is a Throwable and the message has no '%', the message is logged
        // followed by the "%-E" rendering of that throwable.
        if (args.length == 1 && args[0] instanceof Throwable && format.indexOf('%') < 0) {
            debug("%s: %-E", format, args[0]);
        } else {
            debug(format, args);
        }
    }

    public void d(Function0<String> message) {
        // The supplier runs only when the logger is enabled, so costly messages are not built
        // otherwise.
        if (enabled) {
            debug("%s", message.invoke());
        }
    }

    public void errorThrowable(Throwable t) {
        error("%-E", t);
    }

    public void warnThrowable(Throwable t) {
        warn("%-e", t);
    }

    public void logException(Throwable t) {
        error("%-E", t);
    }

    private void logInternal(Level level, String format, Object... args) {
        if (enabled) {
            String message = MessageFormatter.format(format, args);
            // Lines from main carry no prefix; any other logger's lines begin with its name, e.g.
            // "net: ...".
            if (this != main) {
                message = name + ": " + message;
            }
            write(level, tag, message);
        }
    }

    public static FlipLog main() {
        return main;
    }

    public static String tag() {
        return tag;
    }

    public static String getLogTag() {
        return tag;
    }

    public static synchronized void init(Context context) {
        prefs = context.getSharedPreferences("logs", Context.MODE_PRIVATE);
    }

    public static synchronized void setup() {
        if (prefs == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // Only a stored Boolean true enables a logger; any other value or type disables it.
            boolean on = Boolean.TRUE.equals(entry.getValue());
            FlipLog logger = loggers.get(entry.getKey());
            if (logger == null) {
                loggers.put(entry.getKey(), new FlipLog(entry.getKey(), on));
            } else {
                logger.enabled = on;
            }
        }
    }

    public static synchronized FlipLog getOrCreate(String name) {
        return getOrCreate(name, false);
    }

    public static synchronized FlipLog create(String name) {
        return getOrCreate(name, false);
    }

    public static synchronized FlipLog create(String name, boolean enabled) {
        return getOrCreate(name, enabled);
    }

    public static FlipLog get(String name) {
        return getOrCreate(name);
    }

    public static FlipLog get2(String name) {
        return getOrCreate(name);
    }

    public static FlipLog getLogger(String name) {
        return getOrCreate(name);
    }

    public static FlipLog getInstance(String name) {
        return getOrCreate(name);
    }

    public static FlipLog of(String name) {
        return getOrCreate(name);
    }

    private static synchronized FlipLog getOrCreate(String name, boolean enabled) {
        FlipLog logger = loggers.get(name);
        if (logger == null) {
            // A stored preference overrides the requested default; before init, the default is
            // used.
            boolean on = prefs != null ? prefs.getBoolean(name, enabled) : enabled;
            logger = new FlipLog(name, on);
            loggers.put(name, logger);
        }
        return logger;
    }

    public static void log(Level level, String format, Object... args) {
        logStatic(level, format, args);
    }

    public static void logStatic(Level level, String format, Object... args) {
        // Written regardless of any logger's switch.
        write(level, API_TAG, MessageFormatter.format(format, args));
    }

    public static String mask(int displayChars, String s) {
        if (s == null) {
            return "n/a";
        }
        // Shows the last displayChars characters: mask(4, "abcdef") gives "****cdef", while a
        // string no longer than that is kept whole behind one star, so mask(4, "ab") gives "*ab".
        String end = s.length() > displayChars ? s.substring(s.length() - displayChars) : s;
        String prefix = s.length() <= displayChars ? "*" : "****";
        return prefix + end;
    }

    private static void write(Level level, String logTag, String message) {
        int limit = message.length();
        int offset = 0;
        // The do-while writes an empty message once as an empty chunk. A 5000-character message
        // goes out in chunks of 2048, 2048 and 904.
        do {
            int next = Math.min(CHUNK_SIZE, limit - offset);
            String chunk = message.substring(offset, offset + next);
            switch (level) {
                case DEBUG:
                    Log.d(logTag, chunk);
                    break;
                case INFO:
                    Log.i(logTag, chunk);
                    break;
                case WARN:
                    Log.w(logTag, chunk);
                    break;
                case ERROR:
                    Log.e(logTag, chunk);
                    break;
            }
            offset += next;
        } while (offset < limit);
    }
}
