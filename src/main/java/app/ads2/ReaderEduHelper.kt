/*
 * Static checks read from settings. Reader education is pending while it is enabled and the
 * reader_view_visited preference is false or absent. The reader is available when it is enabled
 * and the default locale string is not blacklisted.
 */
package app.ads2

import flipboard.service.AppSettings
import flipboard.service.GlobalPrefs
import flipboard.service.ServiceConfig
import java.util.Locale

object ReaderEduHelper {

    @JvmStatic
    fun isReaderEduPending(): Boolean {
        return AppSettings.current().ReaderEduEnabled && !GlobalPrefs.getGlobalSharedPrefs()
            .getBoolean("reader_view_visited", false)
    }

    @JvmStatic
    fun isReaderAvailable(): Boolean {
        return ServiceConfig.instance().ReaderEnabled && !ServiceConfig.instance().ReaderLocaleBlacklist
            .contains(Locale.getDefault().toString())
    }
}
