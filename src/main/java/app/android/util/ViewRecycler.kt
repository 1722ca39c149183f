package app.android.util

/**
 * Keyed pool of reusable objects: up to [maxBins] keys, each holding up to [maxPerBin] objects; the least recently used key is dropped first.
 */
class ViewRecycler<K>(private val maxBins: Int, private val maxPerBin: Int) {

    /** Objects told when they enter or leave a [ViewRecycler] */
    interface Recyclable {
        fun onAddToBin(bin: ViewRecycler<*>)
        fun onRemoveFromBin(bin: ViewRecycler<*>)
    }

    private val bins = LinkedHashMap<K, ArrayList<Any>>(maxBins + 1, 0.75f, true)

    /** Puts [item] in the bin of [key], unless that bin is full */
    @Synchronized
    fun recycle(key: K, item: Any) {
        val bin = bins.getOrPut(key) { ArrayList() }
        if (bin.size >= maxPerBin || bin.any { it === item }) {
            return
        }
        bin.add(item)
        (item as? Recyclable)?.onAddToBin(this)
        if (bins.size > maxBins) {
            bins.remove(bins.keys.first())
        }
    }

    /** Takes an object of [type] out of the bin of [key], or `null` if there is none */
    @Synchronized
    fun <T> obtain(key: K, type: Class<T>): T? {
        val bin = bins[key] ?: return null
        val index = bin.indexOfLast { type.isInstance(it) }
        if (index < 0) {
            return null
        }
        val item = type.cast(bin.removeAt(index))
        (item as? Recyclable)?.onRemoveFromBin(this)
        return item
    }

    fun put(key: K, item: Any) = recycle(key, item)

    fun add(key: K, item: Any) = recycle(key, item)

    fun <T> get(key: K, type: Class<T>): T? = obtain(key, type)

    fun <T> take(key: K, type: Class<T>): T? = obtain(key, type)
}
