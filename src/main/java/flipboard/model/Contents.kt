/*
 * Parcels article text and metadata field by field, and CREATOR reads them back in the same order.
 * Parcel data carries no field names, so any change to one side must be mirrored in the other.
 */
package flipboard.model

import android.os.Parcel
import android.os.Parcelable

data class Contents(
    val byline: String?,
    val content: String?,
    val dir: String?,
    val excerpt: String?,
    var leadingImage: String?,
    val length: Int?,
    val siteName: String?,
    val textContent: String,
    val title: String
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(byline)
        out.writeString(content)
        out.writeString(dir)
        out.writeString(excerpt)
        out.writeString(leadingImage)
        // Writes the nullable length as a flag: 0 for null, or 1 followed by the value. This keeps
        // null and zero distinct.
        if (length == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(length)
        }
        out.writeString(siteName)
        out.writeString(textContent)
        out.writeString(title)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Contents> {
            // Reads the length flag to decide whether a second int follows. A null textContent or
            // title becomes empty, since those properties are non-null.
            override fun createFromParcel(parcel: Parcel) = Contents(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                parcel.readString(),
                parcel.readString() ?: "",
                parcel.readString() ?: ""
            )

            override fun newArray(size: Int) = arrayOfNulls<Contents?>(size)
        }
    }
}
