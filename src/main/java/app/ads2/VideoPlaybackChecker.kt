package app.ads2

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util

/** Tells whether the in-app video player can play a video URL. */
object VideoPlaybackChecker {

    /** Playable when [mimeType] is a video or streaming-manifest type, or, with no type given, when [uri] is an adaptive stream. */
    fun canPlay(uri: Uri, mimeType: String?): Boolean {
        if (mimeType != null) {
            return MimeTypes.isVideo(mimeType) || mimeType == MimeTypes.APPLICATION_M3U8 || mimeType == MimeTypes.APPLICATION_MPD || mimeType == MimeTypes.APPLICATION_SS
        }
        return when (Util.inferContentType(uri)) {
            C.CONTENT_TYPE_HLS, C.CONTENT_TYPE_DASH, C.CONTENT_TYPE_SS -> true
            else -> false
        }
    }
}
