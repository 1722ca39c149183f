package flipboard.service

import app.di.LocaleOverride
import app.ads2.FlipLog
import okio.sink
import io.reactivex.rxjava3.core.Observable
import app.ads2.sha1
import app.android.util.subscribeOnIo
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Keeps one downloaded copy of a static file on disk, keyed by file name, language, locale and
 * client version. It refreshes the copy with conditional requests, and falls back to the cached
 * file or a bundled asset when the network fails.
 */
class StaticFileCache(private val staticFileInfo: BundledContent) {

  companion object {
    val log: FlipLog = FlipLog.create("static", false)

    /**
     * Holds one cache per BundledContent value, so repeated getOrCreate calls for the same value
     * share the same lateinit state and the same preference keys.
     */
    private val instances = mutableMapOf<BundledContent, StaticFileCache>()

    fun getOrCreate(staticFileInfo: BundledContent): StaticFileCache {
      return instances.getOrPut(staticFileInfo) {
        StaticFileCache(staticFileInfo)
      }
    }
  }

  /**
   * These preference keys include only the file name, not the cache key, so a change of locale or
   * version reuses them; setUpCacheFile clears them when the stored cache key no longer matches.
   */
  private val etagKey = "ETag-" + staticFileInfo.filename
  private val lastModifiedKey = "LastModified-" + staticFileInfo.filename
  private val cacheKeyPref = "CacheKey-" + staticFileInfo.filename

  /**
   * Both fields are assigned by setUpCacheFile in init and again at the start of every load, so
   * fetch and readCacheBytes always see the key for the current locale and version.
   */
  private lateinit var cacheKey: String
  private lateinit var cacheFile: File

  init {
    setUpCacheFile()
  }

  private fun fetch(): Observable<RefetchableTask> {
    // Validators are sent only while the cache file exists, so a deleted file forces a full 200
    // response instead of a 304 with nothing to reuse.
    val etag = if (cacheFile.exists()) GlobalPrefs.getGlobalSharedPrefs().getString(etagKey, null) else null
    val lastModified = if (cacheFile.exists()) GlobalPrefs.getGlobalSharedPrefs().getString(lastModifiedKey, null) else null
    val service = FlipboardManager.instance.flapClient.getClient()
    return service.getStaticFileWithHeaders(
      staticFileInfo.filename,
      etag,
      lastModified,
      language,
      locale,
      staticFileInfo.extraParams,
    )
      .subscribeOnIo()
      .map<RefetchableTask> { response ->
        val headers = response.headers()
        // Throwing here sends the stream into onErrorReturn, so a response without either server
        // header is served from the cached or bundled copy instead of being written to disk.
        if (!headers.names().contains("X-Flipboard-Server") && !headers.names().contains("x-amz-meta-flipboard")) {
          throw IllegalStateException("Response does not have Acme headers, must have been captured by a login screen on the network")
        }
        run {
          when (response.code()) {
            200 -> response.body()?.use { body ->
              // Write to a temp file first, then swap it in place of the cache file
              val saveToCache = File("$cacheFile.temp")
              val tmpFileSink = saveToCache.sink()
              tmpFileSink.use {
                body.source().readAll(it)
              }
              if (cacheFile.exists()) {
                cacheFile.delete()
              }
              if (!saveToCache.renameTo(cacheFile)) {
                throw IOException("Couldn't rename ${saveToCache} to ${cacheFile}")
              }
              val prefsEditor = GlobalPrefs.getGlobalSharedPrefs().edit()
              // A missing header removes the stored value, so the next request does not send a
              // validator that no longer matches the saved body.
              headers["Etag"]?.let {
                prefsEditor.putString(etagKey, it)
              } ?: run {
                prefsEditor.remove(etagKey)
              }
              headers["Last-Modified"]?.let {
                prefsEditor.putString(lastModifiedKey, it)
              } ?: run {
                prefsEditor.remove(lastModifiedKey)
              }

              // The saved cacheKey lets setUpCacheFile recognise and delete this file once the
              // language, locale or version changes.
              prefsEditor
                .putString(cacheKeyPref, cacheKey)
                .apply()

              log.d("[${staticFileInfo.filename}] File fetched")
              FetchedContent(readCacheBytes())
            } ?: throw IOException("Empty response body")
            304 -> {
              log.d("[${staticFileInfo.filename}] File fetched, but not modified")
              // Touch the cache file so it counts as fresh again
              cacheFile.setLastModified(System.currentTimeMillis())
              CachedContent(readCacheBytes(), false)
            }
            418 -> {
              // A blank or missing reason header falls back to the default message; either way
              // onErrorReturn handles the exception.
              val msg = headers["X-Flipboard-Reason"]?.takeIf { it.isNotBlank() }
                ?: "Service down for maintenance"
              throw IOException(msg)
            }
            else -> {
              throw IOException("Unexpected HTTP response")
            }
          }
        }
      }
      .onErrorReturn { e ->
        if (cacheFile.exists() || staticFileInfo.bundledAssetPath != null) {
          log.d("[${staticFileInfo.filename}] Failed to fetch file, using ${
            if (!cacheFile.exists()) {
              "bundled"
            } else {
              "old cached"
            }
          } copy", e)

          CachedContent(readCacheBytes(), true)
        } else {
          log.d("[${staticFileInfo.filename}] Failed to fetch file, with no other copies available :(", e)
          EmptyContent()
        }
      }
  }

  private val language: String
    get() = if (staticFileInfo == BundledContent.CONTENT_GUIDE) {
      ContentGuideManager.contentGuideLanguage
    } else {
      Locale.getDefault().language
    }

  private val locale: String
    get() = if (staticFileInfo == BundledContent.CONTENT_GUIDE) {
      ContentGuideManager.contentGuideLocale
    } else {
      LocaleOverride.getCurrentLocale()
    }

  private fun isExpired(): Boolean {
    // Example: a setting of 300 gives 300,000 ms; 0 or a negative value gives 3,600,000 ms, and a
    // metered connection raises either value to at least 86,400,000 ms.
    var duration: Long =
      if (AppSettings.getInstance().RefetchSectionsAndConfigJSONBackgroundDuration > 0) {
        AppSettings.getInstance().RefetchSectionsAndConfigJSONBackgroundDuration * 1000L
      } else {
        60 * 60 * 1000
      }

    if (FlipboardManager.instance.syncManager.isMetered) {
      duration = duration.coerceAtLeast(24 * 60 * 60 * 1000 /* 24 hours */)
    }

    val now = System.currentTimeMillis()
    return now - cacheFile.lastModified() >= duration
  }

  private fun readCacheBytes(): ByteArray? {
    try {
      return when {
        cacheFile.exists() -> cacheFile.inputStream()
        staticFileInfo.bundledAssetPath != null -> FlipboardManager.instance.getAssetManager().open(staticFileInfo.bundledAssetPath)
        else -> return null
      }.use {
        // The array is sized from available(), which for a local file or an asset stream is taken
        // as the full length; any IOException is logged and yields null.
        val bytes = ByteArray(it.available())
        val dis = DataInputStream(it)
        dis.readFully(bytes)
        bytes
      }
    } catch (e: IOException) {
      log.d("[${staticFileInfo.filename}] Failed to load ${if (cacheFile.exists()) "cached" else "bundled"} file", e)
    }

    return null
  }

  /**
   * Example: switching locale changes the sha1 input, so a new cacheFile name is chosen, and the
   * file named by the previously stored key is deleted together with its ETag and Last-Modified
   * entries.
   */
  private fun setUpCacheFile() {
    log.d("[${staticFileInfo.filename}] setting up cache file for lang=$language, locale=$locale, version=${FlipboardManager.instance.flapClient.getVersion()}")
    cacheKey = (staticFileInfo.filename + "-" + language + "-" + locale + "-" + FlipboardManager.instance.flapClient.getVersion()).sha1()
    cacheFile = File(FlipboardManager.instance.getSharedDir(), cacheKey)

    GlobalPrefs.getGlobalSharedPrefs().getString(cacheKeyPref, null)?.let {
      if (it != cacheKey) {
        log.d("[${staticFileInfo.filename}] Old cache file found, deleting...")
        with(GlobalPrefs.getGlobalSharedPrefs().edit()) {
          remove(etagKey)
          remove(lastModifiedKey)
          remove(cacheKeyPref)
          apply()
        }
        File(FlipboardManager.instance.getSharedDir(), it).delete()
      }
    }
  }

  /**
   * Fetches only when the network is connected and the file is missing or expired. Otherwise it
   * returns the cached or bundled bytes flagged as stale, or EmptyContent when neither exists.
   */
  fun load(): Observable<out RefetchableTask> {
    setUpCacheFile()

    val networkAvailable = FlipboardManager.instance.syncManager.isConnected()
    if (networkAvailable) {
      if (!cacheFile.exists() || isExpired()) {
        return fetch()
      }
    }

    return if (cacheFile.exists() || staticFileInfo.bundledAssetPath != null) {
      log.d(
        "[${staticFileInfo.filename}] Using ${if (cacheFile.exists()) "cached" else "bundled"} copy" +
                " (network available = ${FlipboardManager.instance.syncManager.isConnected()}" +
                ", cache file exists = ${cacheFile.exists()}" +
                ", cache file expired = ${isExpired()}" +
                ", bundled file exists = ${staticFileInfo.bundledAssetPath != null})"
      )

      Observable.just(CachedContent(readCacheBytes(), true))
    } else {
      log.d("[${staticFileInfo.filename}] No network and no copies available :(")
      Observable.just(EmptyContent())
    }
  }
}
