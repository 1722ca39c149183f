/*
 * Records HTTP traffic for debugging: an OkHttp interceptor captures each call's URL, start time,
 * method, status, job id and a parsed copy of the response body, and writes the record as a JSON
 * file in a requestLogs folder under the app cache. The companion creates that folder on first
 * use, writeEntry stores one entry per file and then prunes the folder, and getLogs reads the
 * entries back newest first. Only requests whose entry reports isFlipboardApiRequest and that got
 * a response are written; other requests pass through unchanged. Failures while building an entry
 * are stored in the entry, while I/O errors from the call itself are rethrown to the caller.
 */
package flipboard.io

import android.util.Log
import androidx.collection.ArrayMap
import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import app.ads2.DebugLogger
import okhttp3.Interceptor
import okhttp3.Response
import json.JsonUtil

/**
 * The constructor is private, so all use goes through the companion.
 */
class RequestLogger private constructor() {

    companion object {
        private val logDir: File

        @Synchronized
        private fun writeEntry(entry: RequestLogEntry) {
            // The name is the start time, a dash and the write time, such as "1000-1250.json", so
            // entries with the same start time still get distinct names unless they are written in
            // the same millisecond.
            val fileName = entry.startTimeUTC.toString() + "-" + System.currentTimeMillis() + ".json"
            val file = File(logDir, fileName)
            file.delete()
            JsonUtil.writeToFile(entry, file)
            // The folder is listed after the write, so the new file counts toward the 50 that are
            // kept.
            val files = logDir.listFiles()
            if (files != null) {
                // Keep only the 50 newest log files
                for (f in files.sortedWith(PruneOrderComparator()).drop(50)) {
                    f.delete()
                }
            }
        }

        /**
         * A missing or unlistable folder gives an empty list; files for which readFromFile returns
         * null are left out.
         */
        fun getLogs(): List<RequestLogEntry> {
            val files = logDir.listFiles()
            return if (files == null) {
                emptyList()
            } else files.sortedWith(ListOrderComparator()).mapNotNull {
                JsonUtil.readFromFile(
                    it,
                    RequestLogEntry::class.java
                )
            }
        }

        init {
            // Runs once, on first use of the companion, and needs FlipboardManager's context by
            // then; a plain file at this path is deleted so mkdirs can create the folder.
            val requestLogDir =
                File(FlipboardManager.getInstance().context.cacheDir, "requestLogs")
            if (requestLogDir.isFile) {
                requestLogDir.delete()
            }
            requestLogDir.mkdirs()
            logDir = requestLogDir
        }

        val interceptor = object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val entry = RequestLogEntry()
                entry.url = request.url.toString()
                entry.startTimeUTC = System.currentTimeMillis()
                // The exception is held instead of thrown, so that the entry can be finished
                // before it is rethrown.
                var response: Response? = null
                var responseException: IOException? = null
                try {
                    response = chain.proceed(request)
                    // Records the URL of the request that produced the response, which can differ
                    // from the first URL after redirects.
                    entry.url = response!!.request.url.toString()
                } catch (e: IOException) {
                    responseException = e
                }
                // API calls that threw also leave here, rethrowing their exception, so only API
                // calls that got a response are written.
                if (!entry.isFlipboardApiRequest() || response == null) {
                    if (responseException != null) {
                        throw responseException
                    }
                    return response!!

                }
                var inputStream: InputStream? = null
                try {
                    entry.flJobId =
                        FlipboardManager.getInstance().syncManager.getFlJobId(response)
                    entry.httpMethod = request.method
                    if (responseException != null) {
                        entry.response = ArrayMap<String, Any?>().apply { put("exception", responseException) }
                    } else {
                        entry.statusCode = response.code
                        // peekBody copies up to Int.MAX_VALUE bytes into its own buffer, so the
                        // real body stays unread for the caller.
                        val body = response.peekBody(0x7FFFFFFFL)
                        // This is the size of the copied bytes before any decompression below.
                        entry.responseSizeBytes = body.contentLength()
                        var inputStream2 = body.byteStream()
                        // Unlike openResponseStream, an unknown encoding is not an error here; the
                        // bytes are parsed as they are.
                        val it2 = response.header("Content-Encoding")
                        if (it2 != null) {
                            if (it2.equals("gzip", true)) {
                                inputStream2 = GZIPInputStream(inputStream2)
                            } else if (it2.equals("deflate", true)) {
                                inputStream2 = InflaterInputStream(inputStream2)
                            }
                        }
                        inputStream = inputStream2
                        // Bodies from URLs containing "updateFeed" are read as a sequence of JSON
                        // objects collected into a list under "streamed"; other bodies are parsed
                        // as a single map.
                        if (entry.url.contains("updateFeed")) {
                            val stream = JsonUtil.fromJsonStreamingGson<Any, MutableMap<*, *>>(inputStream, MutableMap::class.java)
                            try {
                                val streamOut = ArrayList<Any>()
                                while (stream.hasNext()) {
                                    try {
                                        streamOut.add(stream.next())
                                    } catch (noSuch: NoSuchElementException) {
                                        if (DebugLogger.internal
                                                .isEnabled
                                        ) {
                                            Log.e(
                                                if (DebugLogger.internal ==
                                                    DebugLogger.mainLogger
                                                ) {
                                                    DebugLogger.tag
                                                } else {
                                                    DebugLogger.tag +
                                                            ": ${DebugLogger.internal.name}"
                                                },
                                                "No Such Element exception parsing network request response for debugging",
                                                noSuch
                                            )
                                        }
                                    }
                                }
                                entry.response = ArrayMap<String, Any?>().apply { put("streamed", streamOut) }
                            } catch (outOfMemory: OutOfMemoryError) {
                                if (DebugLogger.mainLogger.isEnabled) Log.e(
                                    DebugLogger.tag,
                                    "Out of memory parsing network request response for debugging",
                                    outOfMemory
                                )
                                entry.response = ArrayMap<String, Any?>().apply {
                                    put(
                                        "client-side error",
                                        "out of memory while parsing for this log entry"
                                    )
                                }
                            } finally {
                                stream.close()
                            }
                        } else {
                            entry.response = JsonUtil.fromJson<Any, MutableMap<*, *>>(inputStream, MutableMap::class.java)
                        }
                    }
                } catch (e: Exception) {
                    if (DebugLogger.mainLogger.isEnabled)
                        Log.d(DebugLogger.tag, "Request was: ${entry.url}", e)
                    entry.response = ArrayMap<String, Any?>().apply { put("client-side error", e.message) }
                }
                entry.finished = true
                // writeEntry is synchronized, so concurrent calls write and prune one after
                // another.
                writeEntry(entry)
                if (responseException != null) {
                    throw responseException
                }
                // The original response is returned with its body unread.
                return response
            }

        }
    }

    /**
     * Sorts newest first by last-modified time, so getLogs lists the latest entries first.
     */
    private class ListOrderComparator : Comparator<File> {
        override fun compare(f1: File, f2: File): Int {
            return compareValues(f2.lastModified(), f1.lastModified())
        }
    }

    /**
     * Same newest-first order, so drop(50) in writeEntry deletes every file after the 50 most
     * recent.
     */
    private class PruneOrderComparator : Comparator<File> {
        override fun compare(f1: File, f2: File): Int {
            return compareValues(f2.lastModified(), f1.lastModified())
        }
    }

}
