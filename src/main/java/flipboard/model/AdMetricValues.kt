/*
 * Carries nullable string values keyed by ad event (engagement actions, display, playback
 * quartiles and playback controls) and lets them pass between Android components as a Parcelable.
 * Playback quartile values can be looked up by either a step index or a percentage. writeToParcel
 * and the CREATOR handle all twenty-one fields strictly by position, so adding, removing or moving
 * a field means changing both places in the same order.
 */
package flipboard.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import flipboard.model.BaseFavorites

/**
 * Class to hold ad metric values.
 */
@SuppressLint("ParcelCreator")
class AdMetricValues(
    val comment: String?,
    val flip: String?,
    val like: String?,
    val share: String?,
    val unfollow: String?,
    val follow: String?,
    val display: String?,
    val viewed: String?,
    val tap_to_expand: String?,
    val playback_percent_0: String?,
    val playback_percent_25: String?,
    val playback_percent_50: String?,
    val playback_percent_75: String?,
    val playback_percent_100: String?,
    val playback_duration: String?,
    val loops: String?,
    val collapse: String?,
    val pause: String?,
    val resume: String?,
    val rewind: String?,
    var ad_unsafe_position: String?
) : BaseFavorites(), Parcelable {
    /**
     * Accepts either a step index from 0 to 4 or a percentage of 0, 25, 50, 75 or 100, with 0
     * serving as both. For example, 2 and 50 both return playback_percent_50. Any other value,
     * such as 33, throws instead of returning null, so callers must pass only these values.
     */
    fun getImpressionForPosition(position: Int): String? {
        return when (position) {
            0 -> playback_percent_0
            1, 25 -> playback_percent_25
            2, 50 -> playback_percent_50
            3, 75 -> playback_percent_75
            4, 100 -> playback_percent_100
            else -> throw RuntimeException("Unsupported playback_percent")
        }
    }

    /**
     * Returns 0 because no file descriptors are written, so there are no special content flags.
     */
    override fun describeContents() = 0

    /**
     * Writes each field as a possibly-null string; this order is the contract that
     * createFromParcel reads back.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(comment)
        out.writeString(flip)
        out.writeString(like)
        out.writeString(share)
        out.writeString(unfollow)
        out.writeString(follow)
        out.writeString(display)
        out.writeString(viewed)
        out.writeString(tap_to_expand)
        out.writeString(playback_percent_0)
        out.writeString(playback_percent_25)
        out.writeString(playback_percent_50)
        out.writeString(playback_percent_75)
        out.writeString(playback_percent_100)
        out.writeString(playback_duration)
        out.writeString(loops)
        out.writeString(collapse)
        out.writeString(pause)
        out.writeString(resume)
        out.writeString(rewind)
        out.writeString(ad_unsafe_position)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<AdMetricValues> = object : Parcelable.Creator<AdMetricValues> {

            // Reads the values by position in constructor parameter order, which matches the write
            // order; ad_unsafe_position comes last in both.
            override fun createFromParcel(parcel: Parcel) = AdMetricValues(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )

            override fun newArray(size: Int): Array<AdMetricValues?> {
                return arrayOfNulls(size)
            }
        }
    }
}
