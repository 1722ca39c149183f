/*
 * Lets the user pick a profile avatar. Tapping the image or subtitle view opens a dialog to take a
 * photo, choose one from the device's content, or remove the current avatar. A chosen image goes
 * through uploadImage, which requests a 256 by 256 bitmap on the computation scheduler.
 * orientBitmapAndUpload then rotates it by the photo's EXIF orientation (camera shots only),
 * compresses it to JPEG and posts it with the flap client; on success updateAvatarView shows the
 * returned URL. currentAvatarUrl is the shared state: it is set from the account at construction
 * and on every update, and the dialog reads it to decide whether to offer removal.
 */
package flipboard.gui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import events.EditionChangedEvent
import flipboard.activities.FlipboardActivity
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import app.ads2.setTitleFromRes
import app.ads2.ImageManager.with
import java.io.ByteArrayOutputStream
import java.util.ArrayList
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import app.res3.ColorIds
import app.res3.IdRes
import app.res3.StringIds
import app.res3.StringRes
import app.android.util.BottomSheetUtil
import app.android.util.observeOnComputation
import app.android.util.observeOnIo
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnIo

/**
 * activity hosts the dialog, the result callbacks and the progress dialog. onChooseComplete runs
 * when the dialog is dismissed, after a successful upload and after removal.
 */
class AvatarChooser(
        private val activity: FlipboardActivity,
        private val imageView: ImageView,
        private val subtitleView: TextView? = null,
        private val onChooseComplete: () -> Unit = DefaultCompleteCallback
) {

    /**
     * No-op callback used when the caller does not need to hear about completion.
     */
    private object DefaultCompleteCallback : () -> Unit {
        override fun invoke() {
        }
    }

    /**
     * Holds whatever updateAvatarView last received, including an empty string after removal.
     * avatarUrl exposes it read-only.
     */
    private var currentAvatarUrl: String? = null

    val avatarUrl: String?
        get() = currentAvatarUrl

    init {
        // The non-null assertion throws if the manager instance is not set yet, so the chooser
        // must be built after it exists.
        val currentUser = FlipboardManager.instance!!.currentUser
        // With no such account the URL is null and the default avatar is shown.
        val account = currentUser.getAccount("flipboard")
        updateAvatarView(account?.profileImageUrl)

        // Both views open the same dialog, which is rebuilt on every tap so the remove option
        // follows the current URL.
        imageView.setOnClickListener { showChooserDialog() }
        subtitleView?.setOnClickListener { showChooserDialog() }
    }

    /**
     * fullResolutionPath is the camera's output file and is used only to read EXIF orientation.
     * Gallery picks pass null, so they are never rotated. A null or blank URI is ignored.
     */
    private fun uploadImage(imageUri: Uri?, fullResolutionPath: String?) {
        if (imageUri == null || imageUri.toString().isBlank()) {
            return
        }

        // with(activity) is the imported image loader, not Kotlin's scope function. Because
        // observeOnComputation comes before the callbacks, the EXIF read and JPEG compression run
        // off the main thread. Inside the lambdas, this is the AvatarChooser.
        with(activity)
                .load(imageUri.toString())
                .asBitmap(256, 256)
                .observeOnComputation()
                .doOnNext { result -> orientBitmapAndUpload(fullResolutionPath, this, result) }
                .doOnError { onImageLoadError(this, it) }
                .subscribe(EditionChangedEvent())
    }

    /**
     * Returns a new bitmap, with filtering to smooth it. The bounds follow the rotation, so a
     * 256x192 bitmap turned 90 degrees comes out 192x256.
     */
    private fun rotateBitmap(bitmap: Bitmap, rotationDegrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(rotationDegrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * A null or blank URL sets the default resource directly, which replaces any image already
     * shown. Otherwise the URL is loaded circle-cropped, with the default as placeholder.
     */
    private fun updateAvatarView(avatarUrl: String?) {
        currentAvatarUrl = avatarUrl
        if (avatarUrl == null || avatarUrl.isBlank()) {
            imageView.setImageResource(ColorIds.default_avatar)
        } else {
            with(activity).circleCrop().placeholder(ColorIds.default_avatar).load(avatarUrl).into(imageView)
        }
    }

    private fun showChooserDialog() {
        // Set up the menu options
        val options = ArrayList<MenuOption>()
        val camera = MenuOption(StringRes.take_photo, ColorIds.camera_icon) {
            // The timestamp name keeps each capture in its own file. If createFile returns null,
            // the camera option does nothing.
            val file = BottomSheetUtil.createFile(activity, "avatar_images", System.currentTimeMillis().toString() + ".jpg")
            if (file != null) {
                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws.
                val uri = FileProvider.getUriForFile(activity, activity.getString(StringRes.file_provider_authority), file)
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)

                // Grant read and write access to the output uri to every app that can handle the capture intent.
                for (resInfo in activity.packageManager.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY)
                        .map { resolveInfo -> resolveInfo.activityInfo.packageName }) {
                    // The camera app writes into this content URI, so every matching package needs
                    // both read and write access before the intent starts.
                    activity.grantUriPermission(resInfo, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                // Permissions are revoked before the result code is checked, so they are withdrawn
                // on cancel as well. The photo is read from the file path, because with
                // EXTRA_OUTPUT the result intent carries no image.
                activity.startActivityForResultWithCallback(takePictureIntent, REQUEST_IMAGE_CAPTURE) { _, resultCode, _ ->
                    activity.revokeUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if (resultCode == Activity.RESULT_OK) {
                        uploadImage(uri, file.absolutePath)
                    }
                }
            }
        }

        options.add(camera)
        val pictures = MenuOption(StringRes.choose_from_library, ColorIds.gallery_icon) {
            val photo = Intent()
            photo.flags = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
            photo.type = "image/*"
            photo.action = Intent.ACTION_GET_CONTENT
            // data?.data is the picked content URI. A null here reaches uploadImage's early
            // return.
            activity.startActivityForResultWithCallback(photo, REQUEST_IMAGE_GET) { _, resultCode, data ->
                if (resultCode == Activity.RESULT_OK) {
                    uploadImage(data?.data, null)
                }
            }
        }
        options.add(pictures)
        currentAvatarUrl?.let {
            // Removal only clears the view and the local URL; no server call is made here.
            // onChooseComplete lets the caller act on the empty avatarUrl.
            val remove = MenuOption(StringRes.remove_photo, ColorIds.remove_icon) {
                // Reset the stored image url and profile image
                updateAvatarView("")

                // Notify listeners
                onChooseComplete.invoke()
            }
            options.add(remove)
        }

        // Create the adapter and show the avatar chooser dialog
        val adapter = ChooserAdapter(options)
        // Tapping a row runs that option's action. The dismiss listener also calls
        // onChooseComplete, so it can run more than once for a single choice.
        MaterialAlertDialogBuilder(activity).setTitle(StringRes.avatar_chooser_title)
                .setAdapter(adapter) { _, which -> adapter.getItem(which).optionAction.invoke() }
                .setOnDismissListener { onChooseComplete.invoke() }
                .show()
    }


    /**
     * Positions map straight onto the options list, and each item id is its position.
     */
    private class ChooserAdapter(private val options: List<MenuOption>) : BaseAdapter() {
        override fun getItem(position: Int): MenuOption {
            return options[position]
        }

        override fun getCount(): Int {
            return options.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are rebound in place, so both the icon and the text are set on every
            // call.
            val view = convertView ?: LayoutInflater.from(parent.context).inflate(StringIds.avatar_chooser_item, parent, false)
            val option = options[position]

            // Bind the data from the menu option
            view.findViewById<ImageView>(IdRes.avatar_chooser_item_icon).setImageResource(option.optionIconResId)
            view.findViewById<TextView>(IdRes.avatar_chooser_item_text).setText(option.optionNameResId)

            return view
        }
    }

    private companion object {
        /**
         * Separate request codes keep the capture callback and the gallery callback apart.
         */
        private const val REQUEST_IMAGE_CAPTURE = 123
        private const val REQUEST_IMAGE_GET = 124

        /**
         * Runs on the computation thread, so the progress dialog is posted to the UI thread. EXIF
         * orientations 3, 6 and 8 mean the image must be turned 180, 90 and 270 degrees. Any other
         * value, including the default 0 when the tag is missing, leaves the bitmap as it is. For
         * example, a portrait photo tagged 6 is rotated 90 degrees before upload.
         */
        private fun orientBitmapAndUpload(fullImageFilePath: String?, avatarChooser: AvatarChooser, bitmap: Bitmap) {
            FlipboardManager.instance!!.doOnUiThread { avatarChooser.activity.progressBuilder().show() }
            var orientationBitmap = bitmap
            if (fullImageFilePath != null) {
                val exif = ExifInterface(fullImageFilePath)
                val orientation = exif.getAttributeInt("Orientation", 0)
                if (orientation == 3) {
                    orientationBitmap = avatarChooser.rotateBitmap(orientationBitmap, 180f)
                } else if (orientation == 6) {
                    orientationBitmap = avatarChooser.rotateBitmap(orientationBitmap, 90f)
                } else if (orientation == 8) {
                    orientationBitmap = avatarChooser.rotateBitmap(orientationBitmap, 270f)
                }
            }

            val stream = ByteArrayOutputStream()
            // JPEG at quality 85, kept in memory as the request body.
            orientationBitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)
            val byteArray = stream.toByteArray()
            // The upload runs on the IO scheduler. Results come back on the main thread so the
            // view and dialog can be touched directly.
            FlipboardManager.instance!!.flapClient.api
                    .uploadAvatarImage(byteArray.toRequestBody("image/jpeg".toMediaTypeOrNull()))
                    .subscribeOnIo().observeOnMainThread()
                    .doOnNext { result -> onUploadSuccess(avatarChooser, result) }
                    .doOnError { onUploadError(avatarChooser, it) }
                    .subscribe(EditionChangedEvent())
        }

        /**
         * A null result falls back to the default avatar through updateAvatarView.
         */
        private fun onUploadSuccess(avatarChooser: AvatarChooser, result: FlapObjectResult<String>) {
            // Show the uploaded avatar
            avatarChooser.updateAvatarView(result.result as String?)

            // Remove progress view
            avatarChooser.activity.dismissProgressDialog()

            // Notify that the user has completed making their choice
            avatarChooser.onChooseComplete.invoke()
        }

        /**
         * Only the progress dialog is dismissed: no message is shown and onChooseComplete is not
         * called.
         */
        private fun onUploadError(avatarChooser: AvatarChooser, it: Throwable) {
            avatarChooser.activity.dismissProgressDialog()
        }

        private fun onImageLoadError(avatarChooser: AvatarChooser, it: Throwable) {
            // A load error may arrive off the main thread, so the UI work is run there or posted
            // to it.
            FlipboardManager.instance!!.runOnMainOrPost {
                avatarChooser.activity.dismissProgressDialog()
                avatarChooser.activity.toaster.showError(avatarChooser.activity.getString(StringRes.image_load_error))
            }
        }

    }
}
