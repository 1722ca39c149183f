/*
 * Keeps two lookup tables built from services.json, one by service id and one by content domain.
 * Each time the watched file delivers data, both are rebuilt and swapped in. Until the first load
 * both are empty.
 */
package flipboard.service

import android.util.Log
import com.google.gson.Gson
import flipboard.model.ConfigService

/**
 * The services described by the server's services.json, by service id and by content domain.
 */
object ServiceConfigs {
    @Volatile
    private var byId: Map<String, ConfigService> = emptyMap()

    @Volatile
    private var byDomain: Map<String, ConfigService> = emptyMap()

    init {
        FlipboardManager.getInstance().watchFile("services.json", object : WatchFile.WatchFileListener {
            override fun onData(fileName: String, data: ByteArray, modified: Boolean) {
                // A payload that parses to null leaves the previous tables in place.
                val loaded = Gson().fromJson(String(data, Charsets.UTF_8), Array<ConfigService>::class.java) ?: return
                val ids = LinkedHashMap<String, ConfigService>()
                val domains = HashMap<String, ConfigService>()
                for (service in loaded) {
                    // Services without an id are left out of both tables. A later entry with the
                    // same id or domain replaces an earlier one.
                    val id = service.id ?: continue
                    service.fromServer = true
                    ids[id] = service
                    service.contentDomainURLs?.forEach { domains[it] = service }
                }
                // The maps are filled first and then assigned, so readers never see a partly built
                // map.
                byId = ids
                byDomain = domains
            }

            override fun onError(message: String) {
                Log.w("ServiceConfigs", "services.json not loaded: $message")
            }
        })
    }

    fun services(): Map<String, ConfigService> = byId

    fun domains(): Map<String, ConfigService> = byDomain
}
