package flipboard.model

import android.annotation.SuppressLint
import ja.c_2
import java.util.Locale

enum class UserCommsType {

    @c_2("edu")
    EDU,

    @c_2("dialog")
    DIALOG,

    @c_2("tooltip")
    TOOLTIP,

    @c_2("direct_response")
    DIRECT_RESPONSE;

    @SuppressLint("DefaultLocale")
    override fun toString(): String = super.toString().lowercase(Locale.getDefault())

}
