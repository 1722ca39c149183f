/*
 * Ways a user message can be shown, each mapped by Gson to a snake_case JSON name.
 */
package flipboard.model

import android.annotation.SuppressLint
import com.google.gson.annotations.SerializedName
import java.util.Locale

enum class UserCommsDisplayType {

    @SerializedName("hint")
    HINT,

    @SerializedName("full_screen")
    FULL_SCREEN,

    @SerializedName("slide_up_sheet")
    SLIDE_UP_SHEET,

    @SerializedName("toast")
    TOAST,

    @SerializedName("snackbar")
    SNACKBAR;

    /**
     * Lowercases the constant name, so FULL_SCREEN prints as full_screen, matching its JSON name.
     */
    @SuppressLint("DefaultLocale")
    override fun toString(): String = super.toString().lowercase(Locale.getDefault())
}
