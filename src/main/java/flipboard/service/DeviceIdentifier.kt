/*
 * Joins device type, manufacturer, model and SDK level with hyphens into one identifier string.
 */
package flipboard.service

import android.os.Build
import app.android.util.format

object DeviceIdentifier : () -> String {
    override fun invoke(): String = format(
        "%s-%s-%s-%s",
        FlipboardManager.instance.deviceType,
        Build.MANUFACTURER,
        Build.MODEL,
        Build.VERSION.SDK_INT
    )
}
