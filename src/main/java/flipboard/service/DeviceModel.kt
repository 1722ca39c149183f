/*
 * Returns the manufacturer and model joined by a hyphen.
 */
package flipboard.service

import android.os.Build
import app.android.util.format

object DeviceModel : () -> String {
    override fun invoke(): String = format("%s-%s", Build.MANUFACTURER, Build.MODEL)
}
