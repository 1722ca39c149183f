/*
 * Folds ints in order into one hash, where each step sets hash to hash*32 plus the value.
 */
package app.android.util;

public class HashUtil {
    public static int hash(int... values) {
        int count = values.length;
        int hash = 0;
        for (int index = 0; index < count; index++)
            hash += hash * 31 + values[index];
        return hash;
    }
}
