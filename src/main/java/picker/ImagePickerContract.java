/*
 * Activity-result contract that offers a gallery picker and a camera capture in one chooser and
 * returns the image's uri. The caller passes a uri, made for example by createImageUri.
 * createIntent stores it so that parseResult can fall back to it when the camera writes the photo
 * there instead of returning data. Because of that stored uri, each instance keeps state between
 * the two calls.
 */
package picker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.core.content.FileProvider;

import java.io.File;

import app.android.util.BottomSheetUtil;
import app.res3.StringRes;

/** Lets the user pick an image from the gallery or take a photo into the given uri; the result is the chosen image's uri. */
public class ImagePickerContract extends ActivityResultContract<Uri, Uri> {
    private Uri cameraOutput;

    /**
     * Returns null when the file can't be made. The name is the current time in milliseconds plus
     * .jpg, for example 1000.jpg.
     */
    public static Uri createImageUri(Context context) {
        File file = BottomSheetUtil.createFile(context, "compose_images", System.currentTimeMillis() + ".jpg");
        if (file == null) {
            return null;
        }
        // A FileProvider uri under the app's authority, which the camera app can be granted access
        // to.
        return FileProvider.getUriForFile(context, context.getString(StringRes.file_provider_authority), file);
    }

    @Override
    public Intent createIntent(Context context, Uri output) {
        cameraOutput = output;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Putting the uri in ClipData makes the grant flags apply to it for the receiving camera
        // app.
        camera.setClipData(ClipData.newRawUri("", output));
        Intent chooser = Intent.createChooser(pick, null);
        // The camera is added as an initial intent, so it appears next to the apps that handle the
        // gallery pick.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        return chooser;
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        Uri picked = intent != null ? intent.getData() : null;
        // A gallery pick returns its image in getData. A camera capture returns no data, so the
        // stored output uri is used.
        return picked != null ? picked : cameraOutput;
    }
}
