/*
 * Parcelable pair of a method name and an optional Payload, written and read back field by field
 * in a fixed order.
 */
package flipboard.model

import android.os.Parcel
import android.os.Parcelable

data class ReaderDocument(
        val method: String,
        val payload: Payload?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(method)
        // Parcel order is the method string, then a 0 or 1 flag, then the payload only when the
        // flag is 1; CREATOR must read in exactly this sequence.
        if (payload == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            payload.writeToParcel(out, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ReaderDocument> {
            override fun createFromParcel(parcel: Parcel): ReaderDocument {
                // The !! throws if the string read is null; writeToParcel always writes the
                // non-null method there.
                return ReaderDocument(parcel.readString()!!, if (parcel.readInt() == 0) null else Payload.CREATOR.createFromParcel(parcel))
            }

            override fun newArray(size: Int): Array<ReaderDocument?> {
                return arrayOfNulls(size)
            }
        }
    }
}
