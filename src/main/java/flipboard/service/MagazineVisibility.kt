package flipboard.service

import com.google.gson.annotations.SerializedName

/** Who can see a magazine; [key] is the value the server uses. */
enum class MagazineVisibility(val key: String) {
    /**
     * Gson reads and writes these lowercase names, not the constant names.
     */
    @SerializedName("public")
    publicMagazine("public"),

    @SerializedName("private")
    privateMagazine("private")
}
