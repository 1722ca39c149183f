/*
 * Rx consumer that marks the paginator's source as the cache once, clearing the shared first-load
 * flag so that later items leave the source alone.
 */
package flipboard.gui.section

import flipboard.service.Section
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.atomic.AtomicReference

class CacheRefreshConsumer<T : Any>(val isFirstLoad: AtomicReference<Boolean?>, val paginator: SectionPaginator) : Consumer<T> {
    override fun accept(t: T) {
        // Only the first event is attributed to the cache
        if (isFirstLoad.get() == true) {
            isFirstLoad.set(false)
            paginator.source = "cache"
        }
    }
}
