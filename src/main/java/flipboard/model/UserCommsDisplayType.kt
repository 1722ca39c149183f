package flipboard.model

import android.annotation.SuppressLint
import ja.c_2
import java.util.Locale

enum class UserCommsDisplayType {

    @c_2("hint")
    HINT,

    @c_2("full_screen")
    FULL_SCREEN,

    @c_2("slide_up_sheet")
    SLIDE_UP_SHEET,

    @c_2("toast")
    TOAST,

    @c_2("snackbar")
    SNACKBAR;

    @SuppressLint("DefaultLocale")
    override fun toString(): String = super.toString().lowercase(Locale.getDefault())
}
