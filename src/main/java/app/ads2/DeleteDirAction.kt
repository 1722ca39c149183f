/*
 * Deletes the given directory tree when invoked; getCacheDir runs it on io.
 */
package app.ads2

import app.android.util.CommonUtils
import java.io.File

internal class DeleteDirAction(private val dir: File?) : () -> Unit {
  override fun invoke() {
    CommonUtils.deleteRecursively(dir)
  }
}
