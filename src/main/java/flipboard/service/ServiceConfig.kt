package flipboard.service

import flipboard.model.ConfigSetting

/**
 * The server's config settings held by [AppSettings], under the name the web view, ad and share code use.
 */
object ServiceConfig {
    @JvmStatic
    fun current(): ConfigSetting = AppSettings.current()

    @JvmStatic
    fun get(): ConfigSetting = AppSettings.current()

    @JvmStatic
    fun getInstance(): ConfigSetting = AppSettings.current()

    @JvmStatic
    fun getConfig(): ConfigSetting = AppSettings.current()

    @JvmStatic
    fun getConfigSetting(): ConfigSetting = AppSettings.current()

    @JvmStatic
    fun instance(): ConfigSetting = AppSettings.current()
}
