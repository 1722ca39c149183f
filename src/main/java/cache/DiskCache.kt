/*
 * Persists values as files, one per key, in a single directory, converting them to and from bytes
 * through a pluggable Codec. Keys are rewritten into safe file names. Writes go to a ".tmp" file
 * that is then renamed over the target. Reads decode with a Type the caller supplies and delete
 * any file that fails to decode. A null key is ignored, and saving a null value removes the entry.
 */
package cache

import android.util.Log
import java.io.File
import java.io.IOException
import java.lang.reflect.Type

/** Keeps one file per key in [dir], written and read through [codec]. */
class DiskCache(private val dir: File, private val codec: Codec) {

    /** Turns cached values into bytes and back. */
    interface Codec {
        fun encode(value: Any): ByteArray

        fun decode(bytes: ByteArray, type: Type): Any?
    }

    /**
     * Every character other than a letter, digit, dot, underscore or hyphen becomes '_', so
     * "user/42:feed" is stored as "user_42_feed"; keys that differ only in such characters map to
     * the same file.
     */
    private fun fileFor(key: String): File = File(dir, key.replace(Regex("[^A-Za-z0-9._-]"), "_"))

    @Synchronized
    fun save(key: String?, value: Any?) {
        if (key == null) {
            return
        }
        if (value == null) {
            remove(key)
            return
        }
        try {
            dir.mkdirs()
            val file = fileFor(key)
            // The temp file sits in the same directory as the target, so the rename stays within
            // one directory.
            val temp = File(dir, file.name + ".tmp")
            temp.writeBytes(codec.encode(value))
            // If the rename fails, the temp bytes are copied over the target and the temp file is
            // deleted.
            if (!temp.renameTo(file)) {
                file.writeBytes(temp.readBytes())
                temp.delete()
            }
        } catch (e: IOException) {
            // Write failures are only logged; the caller is not told.
            Log.w("DiskCache", "could not write $key", e)
        }
    }

    @Synchronized
    fun loadOfType(key: String?, type: Type): Any? {
        if (key == null) {
            return null
        }
        val file = fileFor(key)
        if (!file.exists()) {
            return null
        }
        return try {
            codec.decode(file.readBytes(), type)
        } catch (e: Exception) {
            Log.w("DiskCache", "could not read $key", e)
            file.delete()
            null
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> load(key: String?, cls: Class<T>): T? = loadOfType(key, cls) as T?

    @Synchronized
    fun remove(key: String?) {
        if (key != null) {
            fileFor(key).delete()
        }
    }

    @Synchronized
    fun keys(): List<String> = dir.listFiles()?.filter { it.isFile && !it.name.endsWith(".tmp") }?.map { it.name } ?: emptyList()

    @Synchronized
    fun clear() {
        // Deletes every file in the directory, including leftover ".tmp" files.
        dir.listFiles()?.forEach { it.delete() }
    }
}
