/*
 * Kinds of button action, each mapped by Gson to a lowercase JSON name.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName

enum class UserCommsActionType {
    @SerializedName("url")
    URL,

    @SerializedName("sequence")
    SEQUENCE,

    @SerializedName("custom")
    CUSTOM

}
