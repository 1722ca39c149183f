/*
 * Builds a text report with the package name on the first line, followed by one line per signing
 * certificate giving its SHA-256 as colon-separated uppercase hex.
 */
package diagnostics

import android.content.pm.PackageManager
import flipboard.service.FlipboardManager
import java.security.MessageDigest

/** SHA-256 hashes of the installed app's signing certificates, for diagnosing builds in issue reports. */
object HashUtils {

    @Suppress("DEPRECATION")
    fun payload(): String {
        val context = FlipboardManager.instance.appContext
        // Null signatures become an empty array, so the report then holds only the package line.
        val signatures = context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                .signatures
                ?: emptyArray()
        val hashes = signatures.map { signature -> sha256(signature.toByteArray()) }
        return (listOf("package: ${context.packageName}") + hashes.map { "signature sha256: $it" }).joinToString("\n")
    }

    private fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(":") { "%02X".format(it) }
}
