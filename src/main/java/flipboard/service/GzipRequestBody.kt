package flipboard.service

import cq.BufferedSink
import cq.DeflaterSink
import cq.buffer
import java.util.zip.Deflater
import op.RequestBody

internal class GzipRequestBody(private val delegate: RequestBody) : RequestBody() {
    override fun contentType() = delegate.contentType()

    override fun writeTo(sink: BufferedSink) = DeflaterSink(sink, Deflater()).buffer().use { delegate.writeTo(it) }

    override fun contentLength() = -1L
}
