/*
 * Loads remote images into views, or hands them out as Rx streams of bitmaps, bytes or response
 * bodies. A fresh mutable request from with() gathers the source (an image model or a plain URL),
 * size, scale, placeholder, border, circle and GIF options. A terminal call then either gives a
 * sized Picasso request to an ImageView, or streams a GIF through Movie decoding. Setting up the
 * object builds a memory cache and installs a Picasso singleton whose downloader uses an OkHttp
 * client with a disk cache. GIF loads share one in-flight observable per URL and keep decoded
 * movies behind weak references, both guarded by the weakMovieCache lock.
 */
package app.ads2

import android.content.Context
import com.jakewharton.rxbinding4.view.ViewLayoutChangeEvent
import com.jakewharton.rxbinding4.view.layoutChangeEvents
import com.jakewharton.rxbinding4.view.layoutChanges
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Movie
import android.graphics.PointF
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Pair
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.collection.ArrayMap
import com.squareup.picasso.LruCache
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import flipboard.app.flipping.PageContainer
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.model.Image
import flipboard.model.ValidImage
import flipboard.service.FlipboardManager
import rx.BindTransformers as BindTransformer
import rx.EmptySubscriber
import app.util.Optional as ResultValue
import rx.ObserverAdapter as ResultValueSubscriber
import resources.R
import app.android.util.BottomSheetUtil
import app.android.util.CommonUtils
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Emitter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.Cache
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer

object ImageManager {
    /**
     * Built lazily on first use, which happens when the init block first reads okHttpClient.
     */
    private val diskCache: Cache by lazy { ImageCacheProvider.invoke() }
    /**
     * Keys are GIF URLs as returned by currentUrl(). The weak references let a Movie be collected
     * once no drawable holds it, so a lookup can miss even after a successful load. This map's
     * monitor also guards observableCache.
     */
    val weakMovieCache: ArrayMap<String, WeakReference<Movie>> = ArrayMap(16)
    /**
     * Holds at most one shared download-and-decode chain per GIF URL, so two views showing the
     * same GIF start a single download. Entries are removed by that chain's doFinally. In this
     * file it is read and written only inside synchronized(weakMovieCache).
     */
    val observableCache: MutableMap<String, Observable<out Drawable>> = ArrayMap()
    var logger = DebugLogger.getOrCreate("gif_loading")
        private set
    private var diskCacheName = "image_manager_disk_cache"
    private var hasClearedOldCacheKey = "has_cleared_old_glide_cache"
    /**
     * Starts from the sync client and adds the disk cache. CacheControlInterceptor is added to the
     * interceptor list before UrlNormalizingInterceptor, so it runs first among these two. Being
     * lazy, it is first built inside init when the Picasso downloader is created.
     */
    val okHttpClient: OkHttpClient by lazy {
        FlipboardManager.instance.syncManager.client.newBuilder()
            .cache(diskCache)
            .apply { interceptors().add(CacheControlInterceptor()) }
            .addInterceptor(UrlNormalizingInterceptor())
            .build()
    }
    /**
     * Assigned in init and handed to Picasso, so clearMemoryCache() drops Picasso's in-memory
     * bitmaps.
     */
    private var memoryCache: LruCache

    /**
     * Adds the terminal operations to RequestBuilder. The overrides narrow the return type so
     * chained calls keep access to these terminal methods.
     */
    interface BitmapRequestBuilder : RequestBuilder {
        fun asObservable(): Observable<ResponseBody>
        fun asBitmap(width: Int, height: Int): Observable<Bitmap>
        fun asBytesObservable(): Observable<ResultValue<Pair<ByteArray, String>>>?
        fun maxSize(): Observable<Bitmap>
        fun intoMediaView(mediaView: FLMediaView)
        fun intoView(mediaView: FLMediaView): Observable<View>
        fun into(imageView: ImageView)
        fun dontTransform(): BitmapRequestBuilder
        fun loadBytes(): Pair<ByteArray, MediaType>?
        fun fetch()
        fun skipDiskCache(): BitmapRequestBuilder
        fun centerCrop(): BitmapRequestBuilder
        fun resize(width: Int, height: Int): BitmapRequestBuilder
        override fun fitCenter(): BitmapRequestBuilder
        override fun placeholderRes(drawableId: Int): BitmapRequestBuilder
        override fun placeholder(drawable: Drawable): BitmapRequestBuilder
        override fun withBorder(borderThicknessPx: Int, borderColor: Int) : BitmapRequestBuilder
        override fun withDefaultBorder() : BitmapRequestBuilder
        override fun circleCrop(): BitmapRequestBuilder
        override fun placeholder(drawableId: Int): BitmapRequestBuilder
        override fun asDrawable(): BitmapRequestBuilder
        fun isCached(width: Int, height: Int): Boolean
        fun isGif(): Boolean
    }

    /**
     * Options that are set before a source is given. Every load variant returns a
     * BitmapRequestBuilder, which exposes the terminal calls.
     */
    interface RequestBuilder {
        fun fitCenter() : RequestBuilder
        fun argb8888(): RequestBuilder
        fun placeholderRes(drawableId: Int): RequestBuilder
        fun placeholder(drawable: Drawable): RequestBuilder
        fun withBorder(borderThicknessPx: Int, borderColor: Int): RequestBuilder
        fun withDefaultBorder(): RequestBuilder
        fun load2(image: Image?): BitmapRequestBuilder
        fun loadValid(image: ValidImage?): BitmapRequestBuilder
        fun load(url: String?): BitmapRequestBuilder
        fun load(image: Image?): BitmapRequestBuilder
        fun load(image: ValidImage?): BitmapRequestBuilder
        fun circleCrop(): RequestBuilder
        fun loadImage(image: Image?): BitmapRequestBuilder
        fun loadImage(image: ValidImage?): BitmapRequestBuilder
        fun loadValidImage(image: ValidImage?): BitmapRequestBuilder
        fun loadUrl(url: String?): BitmapRequestBuilder
        fun placeholder(drawableId: Int): RequestBuilder
        fun asDrawable(): RequestBuilder
        fun asBitmap(): RequestBuilder
        fun withFallbackUrl(itemImageUrl: String?): BitmapRequestBuilder
        fun noFade(): RequestBuilder
        fun disableGif(): RequestBuilder
    }

    /**
     * memoryCache has to be assigned before the Picasso builder uses it.
     * Picasso.setSingletonInstance throws if a singleton already exists, so nothing may call
     * Picasso.get() before this object is initialised.
     */
    init {
        val context: Context = FlipboardManager.instance.context
        memoryCache = LruCache(context)
        val picasso = Picasso.Builder(context).memoryCache(memoryCache)
                .downloader(OkHttp3Downloader(okHttpClient))
                .build()
        Picasso.setSingletonInstance(picasso)
        // The flag is written only after the scheduled deletion has run. If the process dies
        // before that, the cleanup is tried again on the next start.
        if (!FlipboardManager.instance.prefs.getBoolean(hasClearedOldCacheKey, false)) {
            // Removes the disk cache of the previous image loader once
            FlipboardManager.instance.scheduleRunnable(1000) { ->
                val cacheDir = context.cacheDir
                if (cacheDir != null){
                    val file = File(cacheDir, diskCacheName)
                    CommonUtils.deleteRecursively(file)
                }
                // apply() stores the flag asynchronously. Only after this does the cleanup stop
                // being scheduled on later starts.
                FlipboardManager.instance.prefs.edit().putBoolean(hasClearedOldCacheKey, true).apply()
            }
        }
    }

    /**
     * Keeps strong references to the bitmap targets created in createBitmap until they load, fail
     * or are cancelled. It is initialised after the init block runs, so init must not use it.
     */
    private val pendingTargets: MutableSet<Target> = mutableSetOf()

    @JvmStatic
    fun clearDiskCache() {
        try {
            diskCache.evictAll()
        } catch (e: IOException) {
            DebugLogger.general.d("And exception occurred when clearing image disk cache", e)
        } catch (e: InterruptedException) {
            DebugLogger.general.d("And exception occurred when clearing image disk cache", e)
        }
    }

    @JvmStatic
    fun clearMemoryCache() {
        memoryCache.clear()
    }

    @JvmStatic
    fun with(application: Context): RequestBuilder {
        return DefaultImageRequest(application)
    }

    /**
     * Used as the end subscriber of the fire-and-forget chains in into(). Errors are printed
     * rather than passed on.
     */
    class ErrorLoggingSubscriber : ResultValueSubscriber<View>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * The constructor tags the image view with this updater, and a later updater for the same view
     * overwrites the tag. An older updater then sees the mismatch, drops its view references and
     * ignores all further progress.
     */
    class GifProgressUpdater(mediaView: FLMediaView?, imageViewWithTag: ImageView?) : Runnable {
        private var progress: Float = 0f
        private var mediaView: FLMediaView? = mediaView
        private var imageView: ImageView? = imageViewWithTag

        init {
            imageViewWithTag?.setTag(R.id.image_download_updater, this)
        }

        /**
         * Called from the decoding thread with values such as 0.25. The value is stored and run()
         * is posted so the media view is touched only on the main thread. Once mediaView is null,
         * calls do nothing.
         */
        fun updateProgress(progress: Float) {
            if (mediaView != null) {
                if (imageView?.getTag(R.id.image_download_updater) === this) {
                    this.progress = progress
                    FlipboardManager.instance.runOnMainOrPost(this)
                } else {
                    mediaView = null
                    imageView = null
                }
            }
        }

        override fun run() {
            mediaView?.setDownloadProgress(progress)
        }

    }

    /**
     * Mutable builder: each option method sets a field and returns this. Defaults are no
     * placeholder, RGB_565 decoding, fading on, GIFs allowed, and no scale type. A null scale type
     * means centerCrop, unless the source has a focus point.
     */
    private class DefaultImageRequest(private val context: Context) : BitmapRequestBuilder {
        private var placeholderResId: Int = 0
        private var placeholder: Drawable? = null
        private var skipTransform: Boolean = false
        private var noMemoryCache: Boolean = false
        private var argb8888Config: Boolean = false
        private var scaleType: ImageView.ScaleType? = null
        /**
         * Set by load2/loadValid and cleared by load(url). When it is null or yields no URL,
         * fallbackUrl is used.
         */
        private var imageSource: ImageRenderSpec? = null
        private var mediaView: FLMediaView? = null
        private var fallbackUrl: String? = null
        private var hasBorder: Boolean = false
        private var borderWidth = 0
        private var borderColor = Color.WHITE
        private var fade: Boolean = true
        private var noGif: Boolean = false
        private var circle: Boolean = false
        /**
         * Zero or negative means loadIntoSized uses the view's laid-out width and height instead.
         */
        private var targetWidth = 0
        private var targetHeight = 0

        override fun asObservable(): Observable<ResponseBody> {
            // The URL is the screen-sized one from resolveUrl(). With no URL, subscribers get an
            // error instead of a download.
            return resolveUrl()?.let { url ->
                DownloadCache.fetchResponseObservable(url, okHttpClient)
            } ?: Observable.error(NullPointerException("url is null"))
        }

        override fun disableGif() : DefaultImageRequest {
            setNoGif(true)
            return this
        }

        /**
         * A source marked as a still image is never a GIF. Otherwise the check uses the extension
         * of the original URL, not a resized one, so a sized variant cannot change the answer.
         */
        override fun isGif(): Boolean {
            val mediaInfo = imageSource
            if (mediaInfo != null) {
                if (mediaInfo.isStillImage()) {
                    return false
                }
            }
            val extension = currentUrl()?.let { url -> MimeTypeMap.getFileExtensionFromUrl(url) }
            return extension == "gif"
        }

        private fun loadImageOrGif(imageView: ImageView): Observable<View> {
            // The animated path needs GIFs allowed, a media view to report progress to, and a GIF
            // URL. Any failure on that path, such as a stream that is not a valid movie, falls
            // back to the normal Picasso load.
            if (!noGif && mediaView != null && isGif()) {
                return loadGif(imageView).bindTo(imageView)
                        .onErrorResumeNext { e -> loadFallback(imageView) }
            } else {
                return loadFallback(imageView)
            }
        }

        private fun loadGif(imageView: ImageView): Observable<View> {
            // The placeholder is shown right away because decoding a GIF can take a while.
            if (placeholder != null) {
                imageView.setImageDrawable(placeholder)
            } else if (placeholderResId > 0) {
                imageView.setImageResource(placeholderResId)
            }
            mediaView?.setDownloadProgress(0f)
            val updater = mediaView?.let { view -> GifProgressUpdater(view, imageView) }

            var movieDrawable: MovieDrawable? = null
            val gifUrl = currentUrl() ?: return Observable.error(NullPointerException("gifUrl is null"))
            // A weak entry whose Movie was already collected counts as a miss and leads to a new
            // download.
            synchronized (weakMovieCache) {
                (weakMovieCache)[gifUrl]?.let { weakMovie ->
                    weakMovie.get()?.let { movie ->
                        movieDrawable = MovieDrawable(movie)
                    }
                }
            }

            val drawableObservable: Observable<out Drawable>
            val cachedMovieDrawable = movieDrawable
            if (cachedMovieDrawable != null) {
                logger.d("Already had drawable for url: $gifUrl")
                drawableObservable = Observable.just(cachedMovieDrawable)
            } else {
                // Lookup and insertion happen under one lock, so two callers racing on the same
                // URL end up sharing one chain.
                drawableObservable = synchronized (weakMovieCache) {
                    var sharedObservable: Observable<out Drawable>? = observableCache[gifUrl]
                    if (sharedObservable == null) {
                        // The chain downloads, then decodes on the computation scheduler while
                        // reporting progress. It stores a valid movie in the weak cache, removes
                        // its own observableCache entry when it ends, and delivers on the main
                        // thread. share() lets every view that asked for this URL receive the same
                        // drawable.
                        sharedObservable = DownloadCache.fetchResponseObservable(gifUrl, okHttpClient)
                                .observeOn(Schedulers.computation()).map { responseBody ->
                            val source = responseBody.source()
                            // Reports the download progress while the movie is decoded
                            val bufferedSource = (object : ForwardingSource(source) {
                                var totalBytesRead: Long = 0

                                @Throws(IOException::class)
                                override fun read(sink: Buffer, byteCount: Long): Long {
                                    val value = super.read(sink, byteCount)
                                    totalBytesRead += (if (value != -1L) value else 0L)
                                    // Progress is bytes read so far over the declared content
                                    // length. For example, 30,000 of 120,000 bytes gives 0.25. The
                                    // final read returns -1 and adds nothing.
                                    updater?.updateProgress(totalBytesRead.toFloat() / responseBody.contentLength())
                                    return value
                                }
                            }).buffer()
                            // decodeStream pulls the whole body through the counting source. The
                            // body is closed only after decoding ends.
                            val movie = Movie.decodeStream(bufferedSource.inputStream())
                            CommonUtils.closeQuietly(responseBody)
                            // A zero duration is rejected along with a null movie. The error then
                            // makes the callers fall back to a still-image load.
                            if (movie != null && movie.duration() > 0) {
                                synchronized (weakMovieCache) {
                                    logger.d("Saving Movie to weak cache for url: $gifUrl")
                                    weakMovieCache.put(gifUrl, WeakReference(movie))
                                }
                                MovieDrawable(movie)
                            } else {
                                throw RuntimeException("Invalid movie")
                            }
                        }.doFinally {
                            synchronized(weakMovieCache) {
                                observableCache.remove(gifUrl)
                                logger.d("Unsubscribed, removing observable, for url: $gifUrl, ${observableCache.size} left")
                            }
                        }.observeOn(AndroidSchedulers.mainThread()).share()
                    }
                    logger.d("Caching observable for url: $gifUrl, ${observableCache.size} cached")
                    // This also runs when an existing chain was found, writing the same observable
                    // back under its key.
                    observableCache[gifUrl] = sharedObservable
                    sharedObservable
                }

            }
            // Each delivered drawable is set on the view, and the observable then emits the view
            // itself so callers of both paths get the same type.
            return drawableObservable.doOnNext(Consumer<Drawable> { drawable -> onGifLoaded(imageView, gifUrl, drawable) })
                    .map { imageView }
        }

        /**
         * Sets progress to complete on the media view and marks the enclosing PageContainer, if
         * any, as invalidated.
         */
        private fun onGifLoaded(imageView: ImageView, gifUrl: String, drawable: Drawable) {
            logger.d("Got result for url: $gifUrl")
            imageView.setImageDrawable(drawable)
            if (drawable is Animatable) {
                var desired = true
                val mediaView = mediaView
                if (mediaView != null) {
                    desired = mediaView.isVisibleToUser()
                    val findAncestor: PageContainer? = BottomSheetUtil.findAncestor(mediaView, PageContainer::class.java)
                    findAncestor?.markInvalidated()
                    mediaView.setDownloadProgress(1f)
                }
                // The expression amounts to desired && isViewOnScreen(imageView). Without a media
                // view, only the on-screen check decides whether the animation starts.
                if (if (desired) BottomSheetUtil.isViewOnScreen(imageView) else desired) {
                    (drawable as Animatable).start()
                }
            }
        }

        /**
         * Priority order: explicit drawable, then a resource id above 0, then the first dominant
         * colour of the source. With none of these the view is cleared.
         */
        private fun showPlaceholder(view: ImageView) {
            val mediaInfo = imageSource

            if (placeholder != null) {
                view.setImageDrawable(placeholder)
            } else if (placeholderResId > 0) {
                view.setImageResource(placeholderResId)
            } else if (mediaInfo == null || mediaInfo.dominantColors().isEmpty()) {
                view.setImageDrawable(null)
            } else {
                val color = mediaInfo.dominantColors()[0]
                view.setImageDrawable(ColorDrawable(color))
            }
        }

        /**
         * Like into(), but it returns the chain for the caller to subscribe to. A null or blank
         * URL shows the placeholder and emits the view at once.
         */
        private fun loadInto(imageView: ImageView): Observable<View> {
            val view = getMediaView()
            val mediaInfo = imageSource

            if (mediaInfo != null && view != null) {
                view.setImageSize(mediaInfo.originalWidth(), mediaInfo.originalHeight())
            }

            val finalUrl = resolveUrl()

            if (finalUrl.isNullOrBlank()) {
                showPlaceholder(imageView)
                return Observable.just(imageView)
            }

            // The cache check needs a media view and noMemoryCache unset, and it runs only in
            // on-demand sync mode.
            return if (view != null && !noMemoryCache && FlipboardManager.instance.syncManager.isOnDemand) {
               loadWithCacheCheck(finalUrl, imageView, view)
            } else {
                loadImageOrGif(imageView)
            }
        }

        // Loads the image only when it is already cached; otherwise leaves the download to the media view
        private fun loadWithCacheCheck(url: String, imageView: ImageView, mediaView: FLMediaView): Observable<View> {
            // The cache lookup runs on the io scheduler, and the result is switched to the main
            // thread before any view is touched. When the image is not cached, the whole request
            // is passed to the media view through setOnDemandImageUrl, and the view is emitted
            // without loading.
            return Observable.just(url)
                    .subscribeOn(Schedulers.io())
                    .map { urlString ->
                        DownloadCache.hasInCache(urlString, okHttpClient)
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap { isCached ->
                        if (isCached) {
                            return@flatMap loadImageOrGif(imageView)
                        } else {
                            showPlaceholder(imageView)
                            mediaView.setOnDemandImageUrl(this)
                            return@flatMap Observable.just<View>(imageView)
                        }
                    }
        }

        /**
         * The layout event is not used: the view is simply loaded at its new size.
         */
        private fun retryLoad(imageView: ImageView, event: ViewLayoutChangeEvent) {
            loadIntoSized(imageView)
        }

        /**
         * With a focus point and no explicit scale type, the image is cropped around that point,
         * and the size must be positive. Otherwise the image is resized with onlyScaleDown.
         * FIT_CENTER then maps to centerInside, CENTER_CROP or null to centerCrop, and any other
         * scale type only resizes. Example: maxSize() asks for MAX_VALUE by MAX_VALUE with
         * FIT_CENTER, so the bitmap keeps its original size.
         */
        private fun applySize(width: Int, height: Int, requestCreator: RequestCreator) {
            val mediaInfo = imageSource
            val focusPoint: PointF? = mediaInfo?.focusPoint()
            if (focusPoint != null && scaleType == null) {
                if (!(width > 0 && height > 0)) {
                    throw IllegalArgumentException("Invalid width or height $width x $height")
                }
                requestCreator.transform(FocusCropTransformation(width, height, focusPoint))
            } else {
                requestCreator
                        .resize(width, height)
                        .onlyScaleDown()
                val scaleType = scaleType
                if (scaleType != null && scaleType != ImageView.ScaleType.CENTER_CROP) {
                    if (scaleType == ImageView.ScaleType.FIT_CENTER) {
                        requestCreator.centerInside()
                    }
                } else {
                    requestCreator.centerCrop()
                }
            }
        }

        /**
         * Circle and border transforms are added after the size step, so they apply to the already
         * cropped or scaled bitmap, circle first.
         */
        private fun createBitmap(url: String, width: Int, height: Int, emitter: ObservableEmitter<Bitmap>) {
            val creator = Picasso.get()
                    .load(url)
                    .priority(priority2())
            applySize(width, height, creator)
            if (circle) {
                creator.transform(CircleCropTransformation())
            }
            if (hasBorder) {
                creator.transform(BorderTransformation(borderWidth, borderColor))
            }
            creator.config(if (argb8888Config) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
            val target: Target = object : Target {
                override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                    emitter.onError(e)
                    pendingTargets.remove(this)
                }

                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                    emitter.onNext(bitmap)
                    emitter.onComplete()
                    pendingTargets.remove(this)
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
            }
            // Disposing the subscription cancels the Picasso request on the main thread and
            // releases the target.
            emitter.setCancellable { ->
                cancelTarget(target)
            }
            // Picasso only keeps weak references to targets
            pendingTargets.add(target)
            // Picasso requires into() to be called on the main thread.
            FlipboardManager.instance.runOnMain { ->
                creator.into(target)
            }
        }

        private fun cancelTarget(target: Target) {
            FlipboardManager.instance.runOnMain { ->
                Picasso.get().cancelRequest(target)
                pendingTargets.remove(target)
            }
        }

        /**
         * This also leaves FIT_CENTER set on this request for any later call.
         */
        override fun maxSize(): Observable<Bitmap> {
            return fitCenter().asBitmap(Integer.MAX_VALUE, Integer.MAX_VALUE)
        }

        override fun asBitmap(width: Int, height: Int): Observable<Bitmap> {
            // A non-positive size throws at call time rather than as an Rx error. A missing URL is
            // printed, sent to CrashReporter, and returned as an error observable.
            if (width > 0 && height > 0) {
                val url = resolveUrl()
                return if (url != null) {
                    Observable.create<Bitmap> { emitter -> createBitmap(url, width, height, emitter) }
                            .subscribeOn(AndroidSchedulers.mainThread())
                } else {
                    val runtimeException = RuntimeException("No valid image to load")
                    runtimeException.printStackTrace()
                    CrashReporter.recordException(runtimeException, null)
                    Observable.error(runtimeException)
                }
            } else {
                DebugLogger.main.e("Width and height are ${width}x$height")
                throw IllegalArgumentException("Width and height must be > 0")
            }
        }

        /**
         * Unlike asObservable(), a missing URL returns null rather than an error stream, so
         * callers must check for null.
         */
        override fun asBytesObservable(): Observable<ResultValue<Pair<ByteArray, String>>>? {
            val url: String? = resolveUrl()
            if (url == null) {
                RuntimeException("No valid image to load")
                return null
            }
            return DownloadCache.getBtyesObservable(url, okHttpClient)
        }

        override fun dontTransform(): DefaultImageRequest {
            setSkipTransform(true)
            return this
        }

        override fun centerCrop(): DefaultImageRequest {
            setScaleType(ImageView.ScaleType.CENTER_CROP)
            return this
        }

        override fun withDefaultBorder(): DefaultImageRequest {
            // A border of width 0 in white.
            return withBorder(0, Color.WHITE)
        }

        override fun withBorder(borderThicknessPx: Int, borderColor: Int): DefaultImageRequest {
            hasBorder = true
            borderWidth = borderThicknessPx
            this.borderColor = borderColor
            return this
        }

        override fun fitCenter(): DefaultImageRequest {
            setScaleType(ImageView.ScaleType.FIT_CENTER)
            return this
        }

        override fun load2(image: Image?): BitmapRequestBuilder {
            // Both model loaders keep any fallbackUrl set earlier, so it still applies when the
            // model gives no URL.
            this.imageSource = if (image == null) null else ImageSourceData(image)
            return this
        }

        override fun loadValid(image: ValidImage?): BitmapRequestBuilder {
            this.imageSource = if (image == null) null else ImageInfo(image)
            return this
        }

        override fun load(url: String?): BitmapRequestBuilder {
            // Clearing imageSource makes every URL lookup return this plain URL.
            this.imageSource = null
            this.fallbackUrl = url
            return this
        }

        /**
         * The load, loadImage, loadValidImage and loadUrl overloads only forward to load2,
         * loadValid or load(url).
         */
        override fun load(image: Image?): BitmapRequestBuilder = load2(image)

        override fun loadUrl(url: String?): BitmapRequestBuilder = load(url)

        override fun load(image: ValidImage?): BitmapRequestBuilder = loadValid(image)

        override fun circleCrop(): DefaultImageRequest {
            circle = true
            return this
        }

        override fun loadImage(image: Image?): BitmapRequestBuilder = load2(image)

        override fun loadImage(image: ValidImage?): BitmapRequestBuilder = loadValid(image)

        override fun loadValidImage(image: ValidImage?): BitmapRequestBuilder = loadValid(image)

        override fun placeholder(drawableId: Int): DefaultImageRequest = placeholderRes(drawableId)

        /** Requests load into drawables by default, so this keeps the request as it is. */
        override fun asDrawable(): DefaultImageRequest = this

        /** Requests are decoded to bitmaps for image views already, so this keeps the request as it is. */
        override fun asBitmap(): DefaultImageRequest = this

        /** Loads the image at this size instead of the view's; a size that is not positive keeps the view's. */
        override fun resize(width: Int, height: Int): DefaultImageRequest {
            targetWidth = width
            targetHeight = height
            return this
        }

        override fun intoMediaView(mediaView: FLMediaView) {
            // Setting mediaView first enables the GIF path, progress reporting, the cache check
            // and visibility-based priority.
            this.mediaView = mediaView
            into(mediaView.getOrCreateImageView())
        }

        /**
         * Three paths: an on-demand cache check, an animated GIF with fallback, or a plain sized
         * Picasso load. Each subscribes itself, and nothing is returned.
         */
        override fun into(imageView: ImageView) {
            val mediaInfo = imageSource
            if (mediaInfo != null) {
                val view = getMediaView()
                view?.setImageSize(mediaInfo.originalWidth(), mediaInfo.originalHeight())
            }
            val url = resolveUrl()
            val view = mediaView
            if (url != null && view != null && !noMemoryCache && FlipboardManager.instance.syncManager.isOnDemand) {
                loadWithCacheCheck(url, imageView, view)
                        .subscribe(ErrorLoggingSubscriber())
            } else if (!noGif && view != null && isGif()) {
                loadGif(imageView).bindTo(imageView)
                        .onErrorResumeNext { e -> fallbackViewOnError(e, imageView) }
                        .subscribe(ErrorLoggingSubscriber())
            } else {
                // Picasso needs a real size here. An unmeasured view waits for the first layout
                // that gives it a positive size, tied to the view's lifetime.
                if (imageView.width > 0 && imageView.height > 0) {
                    loadIntoSized(imageView)
                } else {
                    // Waits until the view has been laid out with a size
                    imageView.layoutChangeEvents()
                            .filter { event -> hasSize(imageView, event) }
                            .compose(BindTransformer.forView(imageView))
                            .firstElement()
                            .doOnSuccess { event -> retryLoad(imageView, event) }
                            .subscribe(EmptySubscriber())
                }
            }
        }

        override fun intoView(mediaView: FLMediaView): Observable<View> {
            // This returns the chain unsubscribed, so nothing loads until the caller subscribes.
            this.mediaView = mediaView
            return loadInto(mediaView.getOrCreateImageView())
        }

        override fun loadBytes(): Pair<ByteArray, MediaType>? {
            // Uses the screen-sized URL. The result is whatever DownloadCache.getFromCache returns
            // for it, or null when no URL resolves.
            val url = resolveUrl() ?: return null
            return DownloadCache.getFromCache(url, okHttpClient)
        }

        /** Download the image into the cache without displaying it. */
        override fun fetch() {
            // Low priority so it does not hold up visible loads. When no URL resolves, nothing
            // happens.
            resolveUrl()?.let { url -> Picasso.get().load(url).priority(Picasso.Priority.LOW).fetch() }
        }

        override fun withFallbackUrl(itemImageUrl: String?): BitmapRequestBuilder {
            fallbackUrl = itemImageUrl
            return this
        }

        override fun skipDiskCache(): DefaultImageRequest {
            // Sets noMemoryCache, which makes into() and loadInto() skip the on-demand cache check
            // and load directly.
            setNoMemoryCache(true)
            return this
        }

        override fun isCached(width: Int, height: Int): Boolean {
            // Checks the URL chosen for this exact size, which can differ from the screen-sized
            // URL used by most loads.
            return resolveUrlForSize(width, height)?.let { url ->
                DownloadCache.hasInCache(url, okHttpClient)
            } ?: false
        }

        override fun placeholderRes(drawableId: Int): DefaultImageRequest {
            setPlaceholderResId(drawableId)
            return this
        }

        override fun placeholder(drawable: Drawable): DefaultImageRequest {
            setPlaceholder(drawable)
            return this
        }

        override fun noFade() : DefaultImageRequest {
            setFade(false)
            return this
        }

        override fun argb8888(): DefaultImageRequest {
            // RGB_565 has no alpha channel, so this is needed for images that keep transparency,
            // such as circle crops.
            setArgb8888(true)
            return this
        }

        fun setSkipTransform(skipTransform: Boolean) {
            this.skipTransform = skipTransform
        }

        fun setNoMemoryCache(noMemoryCache: Boolean) {
            this.noMemoryCache = noMemoryCache
        }

        fun setArgb8888(argb8888Config: Boolean) {
            this.argb8888Config = argb8888Config
        }

        fun setFade(fade: Boolean) {
            this.fade = fade
        }

        fun setNoGif(noGif: Boolean) {
            this.noGif = noGif
        }

        fun getMediaView(): FLMediaView? {
            return mediaView
        }

        fun setScaleType(scaleType: ImageView.ScaleType?) {
            this.scaleType = scaleType
        }

        fun setPlaceholderResId(placeholderResId: Int) {
            this.placeholderResId = placeholderResId
        }

        fun setPlaceholder(placeholder: Drawable?) {
            this.placeholder = placeholder
        }

        private fun fallbackViewOnError(e: Throwable?, imageView: ImageView): Observable<View> {
            return loadFallback(imageView)
        }

        /**
         * Before starting, this completes the emitter left on the view by an earlier fallback
         * load, so that load's chain ends and cannot deliver into a reused view.
         */
        private fun loadFallback(imageView: ImageView): Observable<View> {
            if (resolveUrl() == null) {
                return Observable.error(RuntimeException("No valid image to load"))
            }

            // doFinally needs the emitter, which is only created later inside flatMap, so it is
            // passed through this holder.
            val subscriberHolder = AtomicReference<ObservableEmitter<View>?>()

            (imageView.getTag(R.id.image_view_subscriber) as Emitter<*>?)?.onComplete()

            // The immediate value lets a view that is already measured load at once. Otherwise the
            // first layout change with a positive size triggers the load, and take(1) keeps it to
            // a single load.
            val observable = Observable.just(imageView)
                    .mergeWith(imageView.layoutChanges().map { imageView })
                    .filter { view -> view.width > 0 && view.height > 0 }
                    .take(1L)
                    .flatMap { view -> onViewReady(subscriberHolder, imageView, this, view) }
                    .doFinally {
                        onUnsubscribe(subscriberHolder, imageView)
                    }
            return observable.bindTo(imageView)
        }

        private fun onViewReady(subscriberHolder: AtomicReference<ObservableEmitter<View>?>, imageView: ImageView, request: DefaultImageRequest, view: ImageView): ObservableSource<View> {
            return Observable.create<View>({ emitter ->
                onSubscriberReady(subscriberHolder, imageView, request, view, emitter)
            })
        }

        /**
         * Tagging the view with the emitter lets the next fallback load on the same view complete
         * this one.
         */
        private fun onSubscriberReady(subscriberHolder: AtomicReference<ObservableEmitter<View>?>, imageView: ImageView, request: DefaultImageRequest, view: ImageView, emitter: ObservableEmitter<View>) {
            subscriberHolder.set(emitter)
            imageView.setTag(R.id.image_view_subscriber, emitter)
            request.loadIntoSized(view, emitter)
        }

        private fun onUnsubscribe(subscriberHolder: AtomicReference<ObservableEmitter<View>?>, imageView: ImageView) {
            // The identity check keeps a newer load's emitter tag from being erased when an older
            // chain ends.
            if (subscriberHolder.get() === imageView.getTag(R.id.image_view_subscriber)) {
                imageView.setTag(R.id.image_view_subscriber, null)
            }
        }

        private fun loadIntoSized(view: ImageView, emitter: ObservableEmitter<View>? = null) {
            val mediaInfo = imageSource
            // Example: targetWidth 300 on a 1080 by 600 view gives a 300 by 600 load. The URL is
            // then chosen for that size, not the screen size.
            val width = if (targetWidth > 0) targetWidth else view.width
            val height = if (targetHeight > 0) targetHeight else view.height
            val requestCreator = Picasso.get().load(resolveUrlForSize(width, height))
                    .priority(priority2())
            applySize(width, height, requestCreator)

            val placeholderDrawable = placeholder
            // Same order as showPlaceholder, except that with no placeholder source Picasso's
            // default is left in place.
            if (placeholderDrawable != null) {
                requestCreator.placeholder(placeholderDrawable)
            } else if (placeholderResId > 0) {
                requestCreator.placeholder(placeholderResId)
            } else if (mediaInfo != null) {
                val colors = mediaInfo.dominantColors()
                if (colors.isNotEmpty()) {
                    requestCreator.placeholder(ColorDrawable(colors[0]))
                }
            }

            if (!fade) {
                requestCreator.noFade()
            }

            if (circle) {
                requestCreator.transform(CircleCropTransformation())
            }
            if (hasBorder) {
                requestCreator.transform(BorderTransformation(borderWidth, borderColor))
            }
            requestCreator.config(if (argb8888Config) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
            // Only the fallback path passes an emitter, so that its chain learns when Picasso
            // finishes.
            if (emitter != null) {
                requestCreator.into(view, ImageLoadCallback(emitter, view))
            } else {
                requestCreator.into(view)
            }
        }

        private fun priority2(): Picasso.Priority {
            val mediaView = this.mediaView
            // No media view gives NORMAL, a visible media view HIGH, and a hidden one LOW.
            return if (mediaView == null) Picasso.Priority.NORMAL else if (mediaView.isVisibleToUser()) Picasso.Priority.HIGH else Picasso.Priority.LOW
        }

        private fun hasSize(imageView: ImageView, event: ViewLayoutChangeEvent): Boolean {
            return imageView.width > 0 && imageView.height > 0
        }

        private fun currentUrl(): String? {
            // The original URL, which is used for GIF detection and GIF downloads.
            return imageSource?.originalUrl() ?: fallbackUrl
        }

        private fun resolveUrl(): String? {
            // The URL sized for the screen, which is used by most loads that have no measured
            // view.
            return imageSource?.urlForSize(BottomSheetUtil.screenWidth(), BottomSheetUtil.screenHeight()) ?: fallbackUrl
        }

        private fun resolveUrlForSize(width: Int, height: Int): String? {
            return imageSource?.urlForSize(width, height) ?: fallbackUrl
        }
    }
}
