/*
 * Wraps a request body and compresses it through a default Deflater as it is written. The length
 * is reported as -1 because the compressed size is unknown beforehand.
 */
package flipboard.service

import okio.BufferedSink
import okio.DeflaterSink
import okio.buffer
import java.util.zip.Deflater
import okhttp3.RequestBody

internal class GzipRequestBody(private val delegate: RequestBody) : RequestBody() {
    override fun contentType() = delegate.contentType()

    override fun writeTo(sink: BufferedSink) = DeflaterSink(sink, Deflater()).buffer().use { delegate.writeTo(it) }

    override fun contentLength() = -1L
}
