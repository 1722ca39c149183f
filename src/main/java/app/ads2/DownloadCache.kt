/*
 * Downloads url contents through an OkHttp client backed by a 32 MiB disk cache, and answers
 * cache-only lookups. The cache and the client are each built lazily on first use. The client is
 * configured with this same cache, so touching the client also builds the cache. Network fetches
 * run on the io scheduler and deliver results as Rx observables, while the cache-only methods
 * block the calling thread. getCacheDir picks internal or external storage for the cache directory
 * from the cache setting.
 */
package app.ads2

import android.content.Context
import android.util.Log
import android.util.Pair
import app.android.util.subscribeOnIo
import app.util.Optional
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import java.io.File
import java.io.IOException
import okhttp3.CacheControl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import settings.CacheSettingsFragment

object DownloadCache {

    /**
     * Built on first access; CacheProvider calls getCacheDir below, which also schedules deletion
     * of the storage location not chosen.
     */
    private val cacheLazy = lazy { CacheProvider.invoke() }
    private val clientLazy = lazy { HttpClientProvider.invoke() }

    /**
     * Clear the cache.
     */
    @JvmStatic
    fun clearCache() {
        // Removes every cached entry; reading cache here builds the cache first if nothing has
        // touched it yet.
        cache.evictAll()
    }

    @JvmStatic
    fun fetchBytes(url: kotlin.String): Observable<Optional<Pair<ByteArray, kotlin.String>>> {
        // The outer subscribeOnIo moves the flatMap onto io; getBtyesObservable subscribes on io
        // again for the request itself.
        return Observable.just(url)
            .subscribeOnIo()
            .flatMap { getBtyesObservable(it, clientWithCache) }
    }


    /**
     * Create an observable for an url download. Result delivered as Optional of pair of bytes and mimetype.
     * The mimetype is as reported from the http Content-Type header. So that's probably
     * image/jpeg, image/png, image/gif for images. We aren't trying to be a file server that knows
     * everything about the underlying file so do not trust this to give you a precise type.
     *
     * See [MediaType.parse]
     */
    fun getBtyesObservable(url: kotlin.String, client: OkHttpClient): Observable<Optional<Pair<ByteArray, kotlin.String>>> {
        // An IOException or unsuccessful response makes getBytes return null, which is wrapped in
        // Optional, so the stream still emits one item instead of an error.
        return Observable.just(url)
                .subscribeOnIo()
                .map { Optional(getBytes(it, client)) }
    }

    /**
     * Try to get the bytes of a url from the cache only.
     * Note: not UI friendly. May block main thread.
     */
    @JvmStatic
    fun fetchWithResponse(
        url: kotlin.String
    ): Pair<ByteArray, MediaType>? {
        return getFromCache(url, clientWithCache)
    }

    fun getFromCache(
        url: kotlin.String,
        client: OkHttpClient
    ): Pair<ByteArray, MediaType>? {
        try {
            // FORCE_CACHE keeps OkHttp off the network; on a miss it returns a 504 response with
            // an empty body, which the isNotEmpty check turns into null.
            val b = client.newCall(
                Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build())
                .execute().body ?: return null
            val bytes = b.bytes()
            b.close()
            if (bytes.isNotEmpty()) {
                return Pair(bytes, b.contentType())
            }
        } catch (e: IOException) {
            // Failures are logged only when the internal logger is enabled; internal is a
            // different instance from mainLogger, so the tag is always "flip: internal".
            val logger = DebugLogger.internal
            if (logger.isEnabled) {
                Log.d(
                    if (logger == DebugLogger.mainLogger) DebugLogger.flipTag else DebugLogger.flipTag + ": " + logger.name,
                    "getFromCache failed for url: $url", e
                )
            }
        }

        return null
    }

    fun fetchResponseObservable(url: kotlin.String,
                                client: OkHttpClient): Observable<ResponseBody> {
        return Observable.just(url)
            .subscribeOnIo()
            .flatMap {
                // A failed call completes the stream without emitting instead of erroring; the
                // subscriber receives an open body and has to close it.
                val body = try {
                    client.newCall(Request.Builder().url(it).build()).execute().body
                } catch (e: IOException) {
                    e.printStackTrace()
                    null
                }
                if (body != null) Observable.just(body) else Observable.empty()
            }
    }

    fun hasInCache(url: kotlin.String, client: OkHttpClient): Boolean {
        try {
            // Under FORCE_CACHE only a cached response can succeed; a miss yields 504, so this
            // returns false without any network traffic.
            val response = client.newCall(Request.Builder()
                    .cacheControl(CacheControl.FORCE_CACHE)
                    .url(url)
                    .build()).execute()
            // Closing before reading isSuccessful is fine because that check uses only the status
            // code.
            response.close()
            return response.isSuccessful
        } catch (e: IOException) {
            val logger = DebugLogger.internal
            if (logger.isEnabled) {
                Log.d(
                    if (logger == DebugLogger.mainLogger) DebugLogger.flipTag else DebugLogger.flipTag + ": " + logger.name,
                    "hasInCache failed for url: $url", e
                )
            }
        } catch (e: IllegalArgumentException) {
            // Request.Builder.url throws this for a malformed url, such as one without an http or
            // https scheme.
            val logger = DebugLogger.internal
            if (logger.isEnabled) {
                Log.d(
                    if (logger == DebugLogger.mainLogger) DebugLogger.flipTag else DebugLogger.flipTag + ": " + logger.name,
                    "hasInCache failed for url: $url", e
                )
            }
        }

        return false
    }

    /**
     * Internal so HttpClientProvider can attach this same cache to the client it builds.
     */
    internal val cache get() = cacheLazy.value

    private val clientWithCache
      get() = clientLazy.value

    /**
     * Get bytes and content type of a url, or null if the request fails.
     */
    private fun getBytes(url: kotlin.String, client: OkHttpClient): Pair<ByteArray, kotlin.String>? {
        // Non-2xx responses and missing bodies give null; the type is the Content-Type header as
        // text, so a missing header yields the string "null".
        val result = try {
            val response =
                client.newCall(Request.Builder().url(url).build()).execute()
            if (response.isSuccessful) {
                val body = response.body
                if (body != null) {
                    val result = Pair(body.bytes(), body.contentType().toString())
                    body.close()
                    result
                } else {
                    null
                }
            } else {
                null
            }
        } catch (e: IOException) {
            val logger = DebugLogger.internal
            if (logger.isEnabled) {
                Log.d(
                    if (logger == DebugLogger.mainLogger) DebugLogger.flipTag else DebugLogger.flipTag + ": " + logger.name,
                    "getBytes failed for url: $url", e
                )
            }

            null

        }
        return result
    }

    fun Context.getCacheDir(cacheDirName: kotlin.String, deleteOldCache: Boolean): File {
        val location = CacheSettingsFragment.cacheLocation
        val internalDir = getDir(cacheDirName, Context.MODE_PRIVATE)
        val externalDir = getExternalFilesDir(cacheDirName)?.let { if(!it.canRead()) null else it }

        // Internal storage is chosen when external storage is missing or unreadable, or the
        // setting asks for internal; the other location becomes archivedDir.
        val dir: File
        val archivedDir: File?
        if (externalDir == null || location == CacheSettingsFragment.CacheLocation.INTERNAL_STORAGE) {
            dir = internalDir!!
            archivedDir = externalDir
        } else {
            dir = externalDir
            archivedDir = internalDir
        }

        // Deletion is queued on the io thread, so the unused directory may still exist when this
        // returns.
        if (deleteOldCache) {
            FlipboardManager.instance.runOnIo(DeleteDirAction(archivedDir))
        }

        // dir is non-null on both branches; getDir creates the internal directory if needed.
        return dir!!
    }
}
