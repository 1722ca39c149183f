/*
 * Keeps a memory map in front of a DiskCache, with every operation holding the instance lock. put
 * writes to both layers. A get checks memory first, then loads from disk with the requested type
 * and keeps any non-null result in memory. remove and clear act on both layers.
 */
package cache

import java.lang.reflect.Type

/** A [DiskCache] that also keeps the values it has read or written in memory. */
class ObjectCache(private val disk: DiskCache) {
    private val memory = HashMap<String, Any>()

    @Synchronized
    fun put(key: String, value: Any) {
        memory[key] = value
        disk.save(key, value)
    }

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T> get(key: String, cls: Class<T>): T? = getByType(key, cls) as T?

    @Synchronized
    fun getByType(key: String, type: Type): Any? {
        // A memory hit is returned whatever type was asked for; the type matters only when reading
        // from disk.
        memory[key]?.let { return it }
        // A disk miss is not remembered, so the next get reads the disk again.
        val value = disk.loadOfType(key, type) ?: return null
        memory[key] = value
        return value
    }

    @Synchronized
    fun getAll(): Map<String, Any> = HashMap(memory)

    @Synchronized
    fun remove(key: String) {
        memory.remove(key)
        disk.remove(key)
    }

    @Synchronized
    fun clear() {
        memory.clear()
        disk.clear()
    }
}
