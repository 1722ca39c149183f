/*
 * Saves a feed item's largest image into the shared MediaStore images collection and tells the
 * user how it went. saveImage checks eligibility, submits a usage event and shows a progress
 * dialog tagged "saving_image", then loads the image as a response body and streams it into a new
 * media entry. The outcome is handled on the main thread: success posts a SaveNotification and
 * dismisses the dialog with a toast, while failure swaps the dialog for a retry alert that calls
 * saveImage again. requestStoragePermissionAndSave asks for write-storage permission first and,
 * when refused, offers a shortcut to the app's settings.
 */
package app.ads2

import app.ads2.CrashReporter as ErrorReporter
import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.Settings
import android.view.View

import androidx.core.app.NotificationCompat
import androidx.fragment.app.DialogFragment

import app.android.util.PendingIntentFlags
import app.android.util.getColorCompat
import app.res3.ColorIds
import app.res3.ColorRes2
import app.res3.StringRes
import app.usage.DisplayStyles

import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogCallback
import flipboard.gui.dialog.DialogFragmentBase
import dialogs.ProgressDialog as ProgressDialogFragment

import com.google.android.material.snackbar.Snackbar

import flipboard.activities.FlipboardActivity as BaseActivity
import flipboard.gui.section.SectionCoverUtil
import flipboard.model.FeedItem
import flipboard.service.AppManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import events.EditionChangedEvent

import okio.sink

import okhttp3.ResponseBody

import java.io.IOException

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import notification.UsageEventFactory

import io.reactivex.rxjava3.core.Observable

object ImageSaver {
    /**
     * Logger tagged "imageSave", used for the success message; failures go to the main logger.
     */
    val logger = DebugLogger.getOrCreate("imageSave")

    // crops a centered square and scales it down to at most 512px
    private fun cropAndScale(bitmap: Bitmap): Bitmap {
        // Example 800x600: the excess 200 is split, so offsetX is 100 and the crop is a 600
        // square, which is then scaled by 512/600 down to 512. A 300x400 image gives offsetY 50
        // and a 300 square with no scaling.
        var offsetX = 0
        var offsetY = 0

        var width = bitmap.width
        var height = bitmap.height

        if (width > height) {
            val excessScaledWidth = width - height
            width = height
            offsetX = excessScaledWidth / 2
        } else {
            val excessScaledHeight = height - width
            // Height minus the excess equals the original width, so the square side is the shorter
            // edge in both branches.
            width = height - excessScaledHeight
            offsetY = excessScaledHeight / 2
        }

        var matrix: Matrix? = null
        val maxSize = 512f
        // Squares at or under 512 px keep a null matrix and are copied unscaled; larger ones get a
        // uniform scale so that the side becomes 512.
        if (width.toFloat() > maxSize) {
            val ratio = maxSize / width.toFloat()
            matrix = Matrix()
            matrix.setScale(ratio, ratio)
        }
        // Filtering is on so the downscale is smoothed.
        return Bitmap.createBitmap(bitmap, offsetX, offsetY, width, width, matrix, true)
    }

    // save the image and return the Uri of the saved file
    private fun saveToMediaStore(feedItem: FeedItem, act: BaseActivity, body: ResponseBody): Uri? {
        // The millisecond suffix keeps repeated saves of the same item from sharing a name.
        val name = "${SectionCoverUtil.getItemTitle(feedItem, act.getString(StringRes.untitled_image))}-${System.currentTimeMillis()}"
        var dest: Uri?
        try {
            val updateValues = ContentValues()
            updateValues.put(MediaStore.Images.Media.TITLE, name)
            updateValues.put(MediaStore.Images.Media.DISPLAY_NAME, name)
            // The MIME type is taken from the response's Content-Type.
            updateValues.put(MediaStore.Images.Media.MIME_TYPE, body.contentType().toString())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later the entry starts pending, which hides it from other apps until
                // the bytes are written and the flag is cleared below.
                updateValues.put(MediaStore.Images.Media.IS_PENDING, 1)
            }

            val resolver = AppManager.instance.context.contentResolver
            val baseUri =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                } else {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                }

            // insert can return null; then nothing is written and null is returned, which
            // saveImage turns into an IOException.
            dest = resolver.insert(baseUri, updateValues)
            if (dest != null) {
                // A missing stream is raised as an IOException so it takes the same catch path as
                // copy failures.
                val out = resolver.openOutputStream(dest) ?: throw IOException("Failed to open output stream to save image")
                // use closes the output stream even if readAll throws; the copy drains the whole
                // body into the new entry.
                out.use { outputStream ->
                    body.source().readAll(outputStream.sink())
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    updateValues.clear()
                    // Only the pending flag is sent in this update; the other values were applied
                    // by insert.
                    updateValues.put(MediaStore.Images.Media.IS_PENDING, 0)
                    resolver.update(dest, updateValues, null, null)
                }
                logger.i("Image saved to $dest")
            }
        } catch (e: IOException) {
            DebugLogger.main.warn("image save failed %-E", e)
            // Rethrown unchecked so the error leaves the Rx map step and reaches showSaveError
            // through doOnError.
            throw RuntimeException(e)
        } finally {
            // The body is closed on success and on failure alike.
            closeBody(body)
        }
        return dest
    }

    /**
     * Close failures are only logged, so they never mask the save result or an earlier exception.
     */
    private fun closeBody(body: ResponseBody) {
        try {
            body.close()
        } catch (e: Exception) {
            DebugLogger.main.warn("couldn't close response body %-E", e)
        }
    }

    private fun notifySaved(act: BaseActivity, uri: Uri?) {
        if (uri != null) {
            // Nothing is posted for a null Uri; otherwise the notification uses id 5 and the same
            // channel id that SaveNotification builds with.
            val saveNotification = SaveNotification(5, uri)
            saveNotification.show(act, "general_flipboard")
        }
    }

    private fun hideSavingDialog(act: BaseActivity, uri: Uri?) {
        // The fragment lookup and dismissal happen only while the activity is resumed; the success
        // toast is shown either way.
        if (act.isResumed) {
            val progressFragment = act.supportFragmentManager.findFragmentByTag("saving_image") as DialogFragment?
            progressFragment?.dismiss()
        }
        act.toaster.showSuccess(act.getString(StringRes.image_saved))
    }

    private fun showSaveError(act: BaseActivity, feedItem: FeedItem, section: Section?, error: Throwable) {
        // When the activity is not resumed, the error is dropped: there is no dismissal and no
        // alert.
        if (act.isResumed) {
            val progressFragment = act.supportFragmentManager.findFragmentByTag("saving_image") as DialogFragmentBase?
            progressFragment?.dismiss()
            val alertDialogFragment = AlertDialogFragment()
            alertDialogFragment.setTitle(StringRes.image_save_failed)
            // The dialog can't be cancelled, so the user must pick a button. Only the positive one
            // has a handler here, and it reruns saveImage in full, including a fresh usage event
            // and progress dialog.
            alertDialogFragment.setCancelable(false)
            alertDialogFragment.setPositiveText(StringRes.retry)
            alertDialogFragment.setNegativeText(StringRes.cancel)
            alertDialogFragment.setCallback(object : DialogCallback() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    saveImage(act, feedItem, section)
                }
            })
            alertDialogFragment.show(act.supportFragmentManager, "save_failed")
        }
    }

    fun requestStoragePermissionAndSave(act: BaseActivity, feedItem: FeedItem, section: Section?) {
        // requestPermissionAsync emits a Boolean grant result, which doOnNext passes to
        // onPermissionResult.
        act.requestPermissionAsync(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .doOnNext { onPermissionResult(act, feedItem, section, it) }
            .subscribe(EditionChangedEvent())
    }

    private fun onPermissionResult(act: BaseActivity, feedItem: FeedItem, section: Section?, isGranted: Boolean) {
        if (isGranted) {
            saveImage(act, feedItem, section)
        } else {
            // show popup to allow storage permission from app settings
            val snackbar = Snackbar.make(act.contentView2, StringRes.storage_permission_denied, Snackbar.LENGTH_INDEFINITE)
            snackbar.setAction(StringRes.settings) { v -> openAppSettings(act, v) }
            snackbar.duration = 8000
            snackbar.show()
        }
    }

    private fun openAppSettings(act: BaseActivity, v: View) {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // A package Uri points the settings screen at this app's own details page.
        intent.data = Uri.fromParts("package", act.packageName, null)
        act.startActivity(intent)
    }

    private fun showSavingDialog(act: BaseActivity) {
        // The dialog is not shown while paused; later lookups of the "saving_image" tag then find
        // nothing and skip the dismissal.
        if (act.isResumed) {
            val dialogFragment = ProgressDialogFragment()
            dialogFragment.setMessage(StringRes.saving_image)
            dialogFragment.setIndeterminate(true)
            dialogFragment.setCancelable(false)
            dialogFragment.show(act.supportFragmentManager, "saving_image")
        }
    }

    @SuppressLint("MissingPermission")
    fun saveImage(act: BaseActivity, feedItem: FeedItem, section: Section?) {
        // Ineligible items are recorded as an exception through the reporter and nothing is shown
        // to the user.
        if (!feedItem.canSaveImage()) {
            ErrorReporter.recordException(IllegalStateException("Trying to save invalid image"))
            return
        }
        val event = UsageEvent.create(UsageEvent.EventAction.save_image, UsageEvent.EventCategory.general)
        if (section != null) {
            event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        }
        event.set(UsageEvent.CommonEventData.item_id, feedItem.idString)
            .set(UsageEvent.CommonEventData.item_type, feedItem.type)
            .set(UsageEvent.CommonEventData.url, feedItem.sourceURL)
            .set(UsageEvent.CommonEventData.display_style, DisplayStyles.getDisplayStyle(feedItem))
            .submit()
        // Eligible items are expected to have a largestUrl. It is read before the dialog appears,
        // so a null throws without leaving a dialog open.
        val url = feedItem.largestUrl!!
        showSavingDialog(act)
        // map turns a null Uri into an IOException, so every success carries a Uri. observeOn
        // moves the remaining steps to the main thread, where the notification is posted before
        // the dialog is dismissed. Errors from both loading and saving go to showSaveError.
        ImageManager.with(act).load(url).asObservable()
            .map { saveToMediaStore(feedItem, act, it) ?: throw IOException("Failed to save image") }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext { notifySaved(act, it) }
            .doOnNext { hideSavingDialog(act, it) }
            .doOnError { showSaveError(act, feedItem, section, it) }
            .subscribe(EditionChangedEvent())
    }

    class SaveNotification(notificationId: Int, private val imageUri: Uri) : UsageEventFactory(notificationId) {
        /**
         * Both PendingIntents use request code 0. Extras are not part of PendingIntent matching,
         * so FLAG_UPDATE_CURRENT is what makes a reused share intent carry the new EXTRA_STREAM;
         * the view intent is told apart by its data Uri.
         */
        override fun buildNotification(context: Context, channel: String): Observable<Notification> {
            val openImageIntent = Intent(Intent.ACTION_VIEW)
            openImageIntent.setDataAndType(imageUri, "image/*")
            // The read grant lets the receiving viewer open the content Uri.
            openImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            val openPendingIntent = PendingIntent.getActivity(context, 0, openImageIntent, PendingIntentFlags.applyMutabilityFlag(0, false))

            val actionIntent = Intent(Intent.ACTION_SEND)
            actionIntent.type = "image/*"
            actionIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
            val actionPendingIntent = PendingIntent.getActivity(context, 0, actionIntent, PendingIntentFlags.applyMutabilityFlag(PendingIntent.FLAG_UPDATE_CURRENT, false))

            // The full image is decoded on the calling thread, with ImageDecoder from P onward and
            // the older MediaStore call before that. It is used as the big picture, and a cropped
            // square copy of it as the large icon.
            val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val source = ImageDecoder.createSource(AppManager.instance.context.contentResolver, imageUri)
                ImageDecoder.decodeBitmap(source)
            } else {
                MediaStore.Images.Media.getBitmap(AppManager.instance.context.contentResolver, imageUri)
            }

            // build notification
            val builder = NotificationCompat.Builder(context, "general_flipboard")
                .setContentIntent(openPendingIntent)
                .setAutoCancel(true)
                .setContentTitle(context.getString(StringRes.image_saved))
                .addAction(ColorIds.share_icon, context.getString(StringRes.share), actionPendingIntent)
                .setSmallIcon(ColorIds.notification_icon)
                .setColor(context.getColorCompat(ColorRes2.notification_color))
                .setStyle(NotificationCompat.BigPictureStyle()
                    .bigLargeIcon(ImageSaver.cropAndScale(bitmap))
                    .bigPicture(bitmap))

            // Emits one built notification.
            return Observable.just(builder.build())
        }
    }
}
