/*
 * Adds string extensions that return hex digests, plus helpers that set Material alert dialog
 * titles in upper case and dismiss snackbars.
 */
package app.ads2

import com.google.android.material.dialog.MaterialAlertDialogBuilder as AlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.security.MessageDigest
import java.util.Locale

fun String.sha1(): String {
    return digest("SHA-1")
}

fun String.sha256(): String {
    return digest("SHA-256")
}

fun String.md5(): String {
    return digest("MD5")
}

/**
 * Hashes the UTF-8 bytes and writes each byte as two hex digits, so the byte 0x0A becomes "0a".
 */
private fun String.digest(algorithm: String): String {
    return MessageDigest.getInstance(algorithm)
        .digest(this.toByteArray(charset("UTF-8")))
        .fold("", { str, it -> str + "%02x".format(Locale.getDefault(), it) })
}

fun AlertDialogBuilder.setTitleFromRes(titleId: Int): AlertDialogBuilder {
    return setUpperTitle(context.getString(titleId))
}

fun AlertDialogBuilder.setUpperTitle(title: String): AlertDialogBuilder {
    return setTitle(title.toUpperCase())
}

fun Snackbar.dismissIfShown() {
    if (isShownOrQueued) {
        dismiss()
    }
}
