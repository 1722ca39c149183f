/*
 * Categories of user message, each mapped by Gson to a lowercase JSON name; UserCommsItem.isValid
 * checks fields separately for each category.
 */
package flipboard.model

import android.annotation.SuppressLint
import com.google.gson.annotations.SerializedName
import java.util.Locale

enum class UserCommsType {

    @SerializedName("edu")
    EDU,

    @SerializedName("dialog")
    DIALOG,

    @SerializedName("tooltip")
    TOOLTIP,

    @SerializedName("direct_response")
    DIRECT_RESPONSE;

    /**
     * Prints DIRECT_RESPONSE as direct_response.
     */
    @SuppressLint("DefaultLocale")
    override fun toString(): String = super.toString().lowercase(Locale.getDefault())

}
