/*
 * Holds the latest config.json settings as one shared ConfigSetting. On first use, the object
 * registers a listener on the config watch file and asks it to check for updates. Each payload
 * that parses to a non-null object replaces the held setting and is posted to the change bus.
 * Until then, callers get a default ConfigSetting. All the plain getters below return that same
 * held field.
 */
package flipboard.service

import android.util.Log
import com.google.gson.Gson
import flipboard.model.ConfigSetting

/**
 * The app's settings, read from the server's config.json and replaced each time the file is fetched again.
 */
object AppSettings {
    /**
     * Volatile so that a setting swapped in by the listener is seen by readers on other threads;
     * the object is replaced whole, never changed in place here.
     */
    @Volatile
    private var setting: ConfigSetting = ConfigSetting()

    private val changeBus = events.EventBus<ConfigSetting>()

    init {
        val configFile = FlipboardManager.getInstance().getWatchFile("config.json")
        configFile.addListener(object : WatchFile.WatchFileListener {
            override fun onData(fileName: String, data: ByteArray, modified: Boolean) {
                // Gson yields null for an empty payload; then the previous setting is kept and
                // nothing is posted.
                val loaded: ConfigSetting? = Gson().fromJson(String(data, Charsets.UTF_8), ConfigSetting::class.java)
                if (loaded != null) {
                    setting = loaded
                    changeBus.post(loaded)
                }
            }

            override fun onError(message: String) {
                Log.w("AppSettings", "config.json not loaded: $message")
            }
        })
        configFile.checkForUpdates()
    }

    fun current(): ConfigSetting = setting

    /** Each settings object loaded after the first. */
    fun changes(): io.reactivex.rxjava3.core.Observable<ConfigSetting> = changeBus.events()

    fun getSettingHolder(): AppSettings = this

    fun config(): ConfigSetting = setting

    fun get(): ConfigSetting = setting

    fun getConfig(): ConfigSetting = setting

    fun getConfigSetting(): ConfigSetting = setting

    fun getInstance(): ConfigSetting = setting

    fun getSetting(): ConfigSetting = setting

    fun getSettings(): ConfigSetting = setting

    fun requireSettings(): ConfigSetting = setting

    fun deviceSettings(): ConfigSetting = setting
}
