/*
 * Parcelable wrapper around an optional Contents document, restored through CREATOR.
 */
package flipboard.model

import android.os.Parcel
import android.os.Parcelable

data class Payload(
    val document: Contents?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // A presence flag comes before the document: 0 means null, 1 means Contents follows, and
        // createFromParcel reads the flag first, so both sides must keep this order.
        if (document == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            document.writeToParcel(out, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Payload> {
            override fun createFromParcel(parcel: Parcel): Payload {
                // Contents.CREATOR runs only when the flag read is not 0, matching the 1 written
                // for a present document.
                return Payload(if (parcel.readInt() == 0) null else Contents.CREATOR.createFromParcel(parcel))
            }

            override fun newArray(size: Int): Array<Payload?> {
                return arrayOfNulls(size)
            }
        }
    }
}
