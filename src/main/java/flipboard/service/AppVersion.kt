/*
 * Builds a version string from the version name cut at its first space plus the minor version,
 * e.g. "5.2 beta" and 7 give "5.2.7".
 */
package flipboard.service

object AppVersion : () -> String {
    override fun invoke(): String {
        val instance = FlipboardManager.instance
        var version = instance.versionName
        val firstSpaceIndex = version.indexOf(' ')
        if (firstSpaceIndex > 0) {
            version = version.substring(0, firstSpaceIndex)
        }
        return "$version.${instance.minorVersion}"
    }
}
