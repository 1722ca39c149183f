/*
 * Ordered logging levels, each carrying an integer from 0 for OFF to 4 for DEBUG.
 */
package app.logging;

public enum LogLevel {
    OFF(0), FATAL(1), ERROR(2), WARN(3), DEBUG(4);
    int val;

    LogLevel(int i) {
        val = i;
    }

    public int getValue() {
        return val;
    }
}
