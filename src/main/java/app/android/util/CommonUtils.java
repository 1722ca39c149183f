/*
 * Static helpers for hashing, clamping, shortening and comparing strings, deleting files, typed
 * reads from maps, small read-only lists, byte-size formatting and JSON pretty-printing. sha1 and
 * formatSize build their text through MessageFormatter, and deleteContents and deleteRecursively
 * call each other to walk a directory tree.
 */
package app.android.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

    public static String sha1(String text) {
        try {
            // getBytes uses the platform default charset, so non-ASCII text can hash differently
            // under different charsets.
            byte[] bytes = text.getBytes();
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.update(bytes, 0, bytes.length);
            byte[] digest = messageDigest.digest();
            // The 20-byte digest is read as five big-endian ints, and each %08x prints one as
            // eight zero-padded lowercase hex digits, giving 40 characters.
            int word0 = readInt(digest, 0);
            int word1 = readInt(digest, 4);
            int word2 = readInt(digest, 8);
            int word3 = readInt(digest, 12);
            return MessageFormatter.format("%08x%08x%08x%08x%08x", Integer.valueOf(word0), Integer.valueOf(word1), Integer.valueOf(word2), Integer.valueOf(word3), Integer.valueOf(readInt(digest, 16)));
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            throw new RuntimeException("SHA1: " + noSuchAlgorithmException.getMessage());
        }
    }

    public static String capitalize(String text) {
        if (text == null || text.length() <= 0)
            return text;
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public static float clamp(float value, float min, float max) {
        // Bounds may be given in either order: clamp(15, 10, 0) swaps them to 0..10 and returns
        // 10.
        if (!(min < max)) {
            float swap = max;
            max = min;
            min = swap;
        }
        return Math.max(min, Math.min(value, max));
    }

    public static int clamp(int value, int min, int max) {
        if (min >= max) {
            int swap = max;
            max = min;
            min = swap;
        }
        return Math.max(min, Math.min(value, max));
    }

    public static void deleteContents(File directory) {
        // Does nothing unless the argument is an existing directory, and failed deletes are
        // ignored.
        if (directory != null && directory.exists() && directory.isDirectory())
            for (File file : directory.listFiles()) {
                if (file.isDirectory()) {
                    // Subdirectories go through deleteRecursively, which empties them first
                    // because File.delete fails on a non-empty directory.
                    deleteRecursively(file);
                    continue;
                }
                file.delete();
            }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null)
            try {
                closeable.close();
            } catch (IOException iOException) {
                iOException.printStackTrace();
            }
    }

    public static boolean deleteRecursively(File file) {
        // For a plain file deleteContents does nothing, and the result reports only whether the
        // top entry itself was deleted.
        deleteContents(file);
        return (file != null && file.delete());
    }

    /**
     * Text at or above maxLength is cut to fewer than maxLength chars plus an ellipsis. The cut
     * falls at the last space that lies between maxLength/2 and maxLength-4, or else hard at
     * maxLength-3. Example: "hello wonderful world" with 12 has its last space at 5, which is
     * below 6, so the result is "hello won…".
     */
    public static String ellipsize(String text, int maxLength) {
        String str = text;
        if (text != null && text.length() >= maxLength) {
            int lastSpace = text.lastIndexOf(' ', maxLength);
            if (lastSpace < maxLength / 2 || lastSpace + 3 >= maxLength)
                str = (text.substring(0, maxLength - 3)) + "…";
            else
                str = (text.substring(0, lastSpace)) + "…";
        }
        return str;
    }

    public static boolean equalsNullSafe(Object first, Object second) {
        if (first == null)
            return (second == null);
        return first.equals(second);
    }

    /**
     * Case-insensitive comparison that ignores the ' ' char (not tabs) in either string. On a
     * mismatch, only the side holding the space moves on. After the loop, trailing spaces are
     * skipped, and both cursors must reach the end. Example: "a b" vs "AB" matches a with A, skips
     * the space, then matches b with B, so the result is true.
     */
    public static boolean equalsIgnoreSpaces(String first, String second) {
        int firstLength = first.length();
        int secondLength = second.length();
        int i = 0;
        int j = 0;
        while (i < firstLength && j < secondLength) {
            int nextI = i + 1;
            char c1 = first.charAt(i);
            int nextJ = j + 1;
            char c2 = second.charAt(j);
            if (c1 != c2) {
                if (c1 == ' ') {
                    // Leaves j in place, so only the first string moves past its space.
                    j = nextJ - 1;
                    i = nextI;
                    continue;
                }
                if (c2 == ' ') {
                    // Keeps i in place, so only the second string moves past its space at j =
                    // nextJ below.
                    i = nextI - 1;
                } else {
                    if (Character.toLowerCase(c1) != Character.toLowerCase(c2))
                        return false;
                    i = nextI;
                }
            } else {
                i = nextI;
            }
            j = nextJ;
        }
        while (i < firstLength && first.charAt(i) == ' ')
            i++;
        while (j < secondLength && second.charAt(j) == ' ')
            j++;
        return i == firstLength && j == secondLength;
    }

    public static boolean getBoolean(Map<String, ?> map, String key, boolean defaultValue) {
        // The default applies only when the key is absent, and a stored value must be a Boolean or
        // the cast throws.
        return map.containsKey(key) ? ((Boolean) map.get(key)).booleanValue() : defaultValue;
    }

    public static Map<String, Object> getMap(Map<String, Object> map, String key) {
        return (Map<String, Object>) map.get(key);
    }

    public static String getString(Map<String, Object> map, String key, String defaultValue) {
        // A key that is present with a null value returns null, not the default.
        return map.containsKey(key) ? (String) map.get(key) : defaultValue;
    }

    @SafeVarargs
    public static <T> List<T> listOf(T... items) {
        // Returns an immutable empty or singleton list, or wraps the varargs array itself without
        // copying; none of the three supports add or set.
        if (items == null || items.length == 0)
            return Collections.emptyList();
        if (items.length == 1)
            return Collections.singletonList(items[0]);
        return new ArrayBackedList<>(items);
    }

    public static int readInt(byte[] bytes, int offset) {
        // Reads big-endian, and each & 0xFF stops sign extension, so the hex bytes 12 34 56 78
        // give 0x12345678. offset+3 must lie within the array.
        return ((bytes[offset] & 0xFF) << 24) + ((bytes[offset + 1] & 0xFF) << 16) + ((bytes[offset + 2] & 0xFF) << 8) + (bytes[offset + 3] & 0xFF);
    }

    public static String toPrettyJson(Object object) {
        return formatJson(object.toString());
    }

    public static boolean isEmpty(CharSequence sequence) {
        return (sequence == null || sequence.length() == 0);
    }

    public static boolean isBlank(CharSequence text) {
        return (text == null || text.toString().trim().length() == 0);
    }

    public static int max(int... values) {
        int result = Integer.MIN_VALUE;
        for (int value : values)
            result = Math.max(result, value);
        return result;
    }

    public static int nextPowerOfTwo(int value) {
        // Gives the smallest power of two at or above value, for values of 2 or more: 5 gives
        // highestOneBit(4) << 1 = 8, and 8 gives highestOneBit(7) << 1 = 8.
        return Integer.highestOneBit(value - 1) << 1;
    }

    public static String formatSize(long bytes) {
        // Uses binary units. Below ten of a unit (below 100 for KB) one decimal is shown;
        // otherwise whole units come from integer division. Example: 1536 gives 1.5KB and 204800
        // gives 200KB, and values under 1024 print as a bare number.
        if (bytes >= 10995116277760L)
            return MessageFormatter.format("%dTB", Long.valueOf(bytes / 1099511627776L));
        if (bytes >= 1099511627776L)
            return MessageFormatter.format("%.1fTB", Float.valueOf(bytes / 1.0995116E12F));
        if (bytes >= 10737418240L)
            return MessageFormatter.format("%dGB", Long.valueOf(bytes / 1073741824L));
        if (bytes >= 1073741824L)
            return MessageFormatter.format("%.1fGB", Float.valueOf(bytes / 1.0737418E9F));
        if (bytes >= 10485760L)
            return MessageFormatter.format("%dMB", Long.valueOf(bytes / 1048576L));
        if (bytes >= 1048576L)
            return MessageFormatter.format("%.1fMB", Float.valueOf(bytes / 1048576.0F));
        if (bytes >= 102400L)
            return MessageFormatter.format("%dKB", Long.valueOf(bytes / 1024L));
        if (bytes >= 1024L)
            return MessageFormatter.format("%.1fKB", Float.valueOf(bytes / 1024.0F));
        if (bytes == 0L)
            return "0";
        return MessageFormatter.format("%d", Long.valueOf(bytes));
    }

    public static String formatJson(String json) {
        try {
            // toString(8) indents by eight spaces, and the replace turns each escaped \/ back into
            // /. If parsing fails, the input is returned unchanged.
            json = (new JSONObject(json)).toString(8).replaceAll("\\\\/", "/");
        } catch (JSONException jSONException) {
            jSONException.printStackTrace();
        }
        return json;
    }
}
