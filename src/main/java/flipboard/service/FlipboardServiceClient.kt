/*
 * Wraps the app's Retrofit API in Rx helpers that fetch feeds, search, shorten links, like and
 * flag items, and upload images. Each helper adds scheduling, response filtering and local side
 * effects. Two OkHttp clients are built lazily from the network manager's client. One is exposed
 * directly and the other backs the Retrofit API. Both run HeaderInterceptor, which appends
 * version, device, locale, screen and app query parameters plus a User-Agent. The API client can
 * also run resetUserInterceptor, which peeks at response bodies and resets the user when the
 * server asks. Many helpers subscribe on the IO scheduler, and several update FeedItem, Section or
 * user state as results arrive.
 */
package flipboard.service

import app.usage.UsageEvents
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.collection.ArrayMap
import flipboard.gui.dialog.AlertDialogFragment
import ki.NglExperiment as ExperimentNgl
import flipboard.activities.FlipboardActivity
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FeedItemStream
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.Magazine
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.UserCommsItem
import flipboard.model.UserState
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.ShortenURLMultipleLinkResponse
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.toolbox.usage.UsageEvent
import android.webkit.WebSettings
import app.android.util.MessageFormatter
import app.android.util.WebUtils
import app.android.util.isNotNullOrEmpty as hasElements
import app.android.util.observeOnComputation
import app.android.util.observeOnIo
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnComputation
import app.android.util.subscribeOnIo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import json.JsonStreamAdapter
import json.JsonUtil
import app.di.LocaleOverride
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import res.Strings
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import hk.Identity
import app.ads2.CrashReporter
import app.ads2.ImageManager
import tools.ImageUpload as ImageToUpload
import flipboard.service.AppSettings as RemoteConfig
import app.ads2.ShareUtils
import app.ads2.bindToActivity

class FlipboardServiceClient {
    /**
     * Device, model and version are read once, on first use, and then cached for the life of this
     * client; HeaderInterceptor reads device and version on every request.
     */
    private val device = lazy { Build.DEVICE }
    private val model = lazy { Build.MODEL }
    private val version = lazy { FlipboardManager.instance.versionName }
    /**
     * The two interceptors are shared by both clients below. OkHttp runs application interceptors
     * in the order they are added, so HeaderInterceptor sees each request first.
     */
    private val headerInterceptor = HeaderInterceptor()
    private val retryInterceptor = ParamsInterceptor()
    /**
     * A plain client without the reset-user check, handed out by getHttpClient; it is a separate
     * instance from the one inside the Retrofit API.
     */
    private val httpClient = lazy {
        val builder = FlipboardManager.instance.networkManager().getHttpClient().newBuilder()
        builder.addInterceptor(headerInterceptor)
        builder.addInterceptor(retryInterceptor)
        builder.build()
    }
    /**
     * Built on the first getClient call, not during construction, so resetUserInterceptor, which
     * is declared further down, is already initialized when it is added here.
     */
    private val apiLazy = lazy {
        val builder = FlipboardManager.instance.networkManager().getHttpClient().newBuilder()
        builder.addInterceptor(headerInterceptor)
        builder.addInterceptor(retryInterceptor)
        // The remote setting is read only once, when the API is first built; changing it later
        // does not add or remove the interceptor until a new FlipboardServiceClient is made.
        if (RemoteConfig.getSettings().EnableResetUserInterceptor) {
            builder.addInterceptor(resetUserInterceptor)
        }
        createRetrofitBuilder(builder.build())
            .build()
            .create(FlipboardApi::class.java)
    }

    /**
     * Every API accessor below funnels through here, so all of them share the single lazily built
     * FlipboardApi instance.
     */
    fun getClient(): FlipboardApi {
        return this.apiLazy.value
    }

    /**
     * Alias properties that all return the same FlipboardApi as getClient; none of them adds
     * behaviour of its own.
     */
    val api: FlipboardApi
        get() = getClient()

    /** Asks the server to rebuild the user's home carousel favorites (such as boards missing their root topic). */
    val favoritesRefresh: Observable<FavoritesResponse>
        get() = getClient().refreshCarouselFavorites()

    /**
     * Without this name the property getter would compile to getClient(), which would clash with
     * the getClient function on the JVM.
     */
    @get:JvmName("apiClient")
    val client: FlipboardApi
        get() = getClient()

    val service: FlipboardApi
        get() = getClient()

    val flapService: FlipboardApi
        get() = getClient()

    val apiService: FlipboardApi
        get() = getClient()

    val boardService: FlipboardApi
        get() = getClient()

    val commentaryApi: FlipboardApi
        get() = getClient()

    val activityApi: FlipboardApi
        get() = getClient()

    fun getDevice(): String {
        return this.device.value
    }

    fun getModel(): String {
        return this.model.value
    }

    /** The device and model, as the server's user-agent reports them. */
    fun getUserAgentSuffix(): String = getDevice() + "," + getModel()

    fun getVersion(): String {
        return this.version.value
    }

    fun getHttpClient(): OkHttpClient {
        return this.httpClient.value
    }

    /**
     * Shared Retrofit setup: Rx3 call adapters, so API methods can return Observable/Single, and
     * Gson conversion through the app's shared Gson instance.
     */
    private fun createRetrofitBuilder(client: OkHttpClient): Retrofit.Builder {
        val builder = Retrofit.Builder()
        builder.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        builder.client(client)
        var baseUrl = BaseUrlOverride.baseUrl
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/"
        }
        builder.baseUrl(baseUrl)
        builder.addConverterFactory(GsonConverterFactory.create(JsonUtil.getGson()))
        return builder
    }

    /**
     * Emits the current user's communities, or an empty list when the result has no communities
     * field.
     */
    fun fetchCommunities(): Observable<List<Magazine>> {
        val user = FlipboardManager.instance.currentUser()
        val observable: Observable<List<Magazine>>
        // A local-only user has no server account, so no request is made and a single empty list
        // is emitted instead.
        if (!user.isLocalOnly()) {
            val magsObs = FlipboardManager.instance.apiClient().getClient().getCommunityMembers(user.uid)
            observable = magsObs.subscribeOnIo().map { result -> result.communities ?: emptyList() }
        } else {
            observable = Observable.just(emptyList())
        }
        return observable
    }

    /**
     * Emits the one valid comms item whose id equals userCommsId.
     */
    fun fetchUserComms(userCommsId: String): Observable<UserCommsItem> {
        return getClient().getEduUsersByIds(userCommsId)
            .subscribeOnIo()
            .map { response ->
                response.results
                    .filter { it.isValid() }
                    .first { it.id == userCommsId }
            }
            .doOnError { CrashReporter.recordException(it) }
    }

    /**
     * Asks for the personalized For You feed with separate limits for magazines and topics.
     */
    fun fetchForYouRecommendations(topicCount: Int, magazineCount: Int): Observable<FeedItemStream> {
        return getClient().refreshFeedStream(
            "auth/flipboard/maestra" +
                    "/PersonalizeForYouRec:" +
                    "magazineMoreFollow.limit=" + magazineCount + ":" +
                    "topicMoreFollow.limit=" + topicCount,
        )
    }

    /**
     * Streams the item's more-stories section and emits only group items that contain children.
     * Each one is held back until delayer emits and is re-emitted on every delayer emission. If
     * delayer never emits, nothing reaches the subscriber.
     */
    fun fetchRelatedStories(item: FeedItem, delayer: Observable<*>): Observable<FeedItem> {
        // Items without a more-stories link complete at once with no emissions and no request.
        val moreStoriesSectionLink = item.moreStoriesSectionLink ?: return Observable.empty()
        return getClient().getFeedUpdate(
            moreStoriesSectionLink.remoteid,
        )
            .subscribeOnIo()
            .flatMap { body ->
                Observable.fromIterable(
                    JsonStreamAdapter.toList(JsonUtil.fromJsonStreaming(body.byteStream(), FeedItem::class.java))
                )
            }
            .filter { relatedStoriesItem ->
                relatedStoriesItem.isGroup && relatedStoriesItem.items.hasElements()
            }
            .flatMap { relatedStoriesItem ->
                delayer.map<FeedItem> { relatedStoriesItem }
            }
    }

    /**
     * Requests commentary for every item and its cross-posts in one call and attaches each result
     * to its FeedItem via setNewCommentary before collecting the list.
     */
    fun fetchCommentary(vararg items: FeedItem): Single<List<CommentaryResult.Item>> {
        // No items means no request; a single empty list is emitted.
        if (items.isEmpty()) {
            return Single.just(emptyList())
        }
        // The map is keyed by activity id so results can be routed back to their items. If two
        // items share an id, the later one wins in the map while the id is still sent twice.
        val socialIdMap = ArrayMap<String, FeedItem>()
        val ids = ArrayList<String>()
        for (it in items) {
            val itemActivityId = it.itemActivityId
            if (itemActivityId != null) {
                socialIdMap[itemActivityId] = it
                ids.add(itemActivityId)
            }
            val crossPosts = it.crossPosts
            // Items with no activity id are skipped for the request, but their cross-posts are
            // still collected.
            if (crossPosts == null) continue
            for (item2 in crossPosts) {
                val crosspost = item2.itemActivityId ?: continue
                socialIdMap[crosspost] = item2
                ids.add(crosspost)
            }
        }
        return getClient().getCommentary(ids, true)
            .subscribeOnIo()
            .filter { commentaryResult ->
                commentaryResult?.items != null && commentaryResult.items.isNotEmpty()
            }
            .flatMap { commentaryResult -> Observable.fromIterable(commentaryResult.items) }
            .doOnNext { commentaryItem ->
                socialIdMap[commentaryItem.id]?.setNewCommentary(commentaryItem, true)
            }
            .toList()
    }

    /**
     * Expands a short link. The stream fails with TimeoutException if the server takes more than
     * 10 seconds; only timeouts are reported to the crash reporter, and other errors pass through
     * unreported.
     */
    fun lengthenUrl(url: String): Observable<LengthenURLResponse> {
        return getClient().lengthenUrl(url)
            .subscribeOnIo()
            .timeout(10, TimeUnit.SECONDS)
            .doOnError { t ->
                if (t is TimeoutException) CrashReporter.recordException(t)
            }
    }

    /**
     * Alias of updateUserState.
     */
    fun putState(state: UserState): Observable<UserState> = updateUserState(state)

    /**
     * Uploads the user's state as a form-encoded body on IO, with the JSON built on the
     * computation scheduler. It sends the user id and current revision alongside the body.
     */
    fun updateUserState(newState: UserState): Observable<UserState> {
        return Observable.just(newState)
            .subscribeOnComputation()
            .flatMap { state ->
                val mediaType = "application/x-www-form-urlencoded;charset=UTF-8".toMediaType()
                // The body is the single form field data=<URL-encoded JSON of state.state.data>,
                // matching the form media type above.
                val body = ("data=" + WebUtils.urlEncodeQuietly(JsonUtil.toJson(state.state.data)))
                    .toByteArray()
                    .toRequestBody(mediaType)
                getClient().putUserState(state.userid, state.getRevision(), body).subscribeOn(Schedulers.io())
            }
    }

    /**
     * Searches with a result count and keeps only topic and magazine categories; a missing stream
     * gives an empty list.
     */
    fun searchSectionsWithCount(searchQuery: String, resultCount: Int): Observable<List<SearchResultCategory>> {
        return getClient().searchSectionsCount(searchQuery, resultCount)
            .subscribeOnIo()
            .map { searchResultStream ->
                (searchResultStream.stream ?: emptyList()).filter {
                    it.category == SearchResultItem.FEED_TYPE_TOPIC || it.category == SearchResultItem.FEED_TYPE_MAGAZINE
                }
            }
    }

    fun searchSections(searchQuery: String): Observable<List<SearchResultCategory>> {
        // Passes a null count instead of a number, and keeps only categories that have at least
        // one result item.
        return getClient().searchSectionsCount(searchQuery, null as Int?)
            .subscribeOnIo()
            .map { stream -> stream.stream?.filter { it.searchResultItems.hasElements() } ?: emptyList() }
    }

    /**
     * Parses the response body as a stream of SectionSearchResponse objects and emits each one
     * that has result items, one at a time.
     */
    fun searchSectionsByType(searchQuery: String, searchType: String): Observable<SectionSearchResponse> {
        return getClient().searchSectionsMedium(searchQuery, searchType)
            .subscribeOnIo()
            .map { body ->
                JsonStreamAdapter.toList(JsonUtil.fromJsonStreaming(body.byteStream(), SectionSearchResponse::class.java))
            }
            .flatMapIterable(Identity())
            .filter { response ->
                response?.searchResultItems != null && response.searchResultItems.isNotEmpty()
            }
    }

    /**
     * Overload that forwards to searchSectionsByType.
     */
    fun searchSections(searchQuery: String, searchType: String): Observable<SectionSearchResponse> = searchSectionsByType(searchQuery, searchType)

    /**
     * Same category filtering as searchSections, but against the typed searchSections endpoint
     * used for see-more lists.
     */
    fun searchSectionsSeeMore(searchQuery: String, searchType: String): Observable<List<SearchResultCategory>> {
        return getClient().searchSections(searchQuery, searchType)
            .subscribeOnIo()
            .map { stream -> stream.stream?.filter { !it.searchResultItems.isNullOrEmpty() } ?: emptyList() }
    }

    /**
     * Streams all search result items and collects those whose categoryList and categoryTitle are
     * both non-blank; the Single emits an empty list when none qualify.
     */
    fun fullSearchItems(searchQuery: String): Single<List<SearchResultItem>> {
        return getClient().searchSectionsSimple(searchQuery)
            .subscribeOnIo()
            .map { body ->
                JsonStreamAdapter.toList(JsonUtil.fromJsonStreaming(body.byteStream(), SearchResultItem::class.java))
            }
            .flatMapIterable(Identity())
            .filter { searchResultItem ->
                !searchResultItem?.categoryList.isNullOrBlank() && !searchResultItem?.categoryTitle.isNullOrBlank()
            }
            .toList()
    }

    /**
     * Creates a shareable short link for a section and emits (short result, permalink). On any
     * error it shows a generic error dialog on the given activity.
     */
    fun shortenSection(
        activity: FlipboardActivity,
        sectionId: String,
        title: String?,
        imageUrl: String?,
        invite: Boolean,
        rootTopicId: String?
    ): Observable<Pair<String, String>> {
        // Only invite links send a user state; otherwise null is passed.
        val userState = if (invite) "inviteToContribute" else null
        return getClient().shortenSection(sectionId, title, imageUrl, userState, rootTopicId)
            .subscribeOnIo()
            .map { response ->
                if (!response.success) {
                    // A response with success false becomes an error carrying the server's
                    // message, so the dialog below also appears for server-side failures, not only
                    // network ones.
                    throw RuntimeException(response.errormessage)
                }
                Pair(response.result, response.permalink)
            }
            .observeOnMainThread()
            .doOnError {
                val dialog = AlertDialogFragment()
                dialog.setTitle(Strings.errorTitle)
                dialog.setMessage(Strings.errorMessage)
                dialog.show(activity.supportFragmentManager, "error")
            }
            .bindToActivity(activity)
    }

    /**
     * Blocks the calling thread until the server answers and returns only the result string; any
     * failure is thrown to the caller.
     */
    fun shortenUrlBlocking(url: String): String {
        return getClient().shortenUrl(url, null).blockingFirst().result
    }

    /**
     * Shortens a URL, optionally for a specific item, with the same 10-second timeout and
     * timeout-only reporting as lengthenUrl.
     */
    fun shortenUrl(activity: FlipboardActivity, args: Bundle?, url: String, itemId: String?): Observable<ShortenURLResponse> {
        return getClient()
            .shortenUrl(url, itemId)
            .subscribeOnIo()
            .timeout(10, TimeUnit.SECONDS)
            .doOnError { t ->
                if (t is TimeoutException) CrashReporter.recordException(t)
            }
            .doOnNext { item ->
                if (item.success && args != null) {
                    args.putString("flipboard.extra.reference.link", item.result)
                }
            }
            .observeOnMainThread()
            .bindToActivity(activity)
    }

    /**
     * Issues two shortening requests at once and pairs their results. The first is a plain link
     * with no item id and no args; the second is item-specific and may fill args. If either
     * request fails, the zipped stream errors.
     */
    fun shortenUrlBothLinks(
        activity: FlipboardActivity,
        args: Bundle?,
        url: String,
        itemId: String?
    ): Observable<ShortenURLMultipleLinkResponse> {
        return Observable.zip(
            shortenUrl(activity, null, url, null),
            shortenUrl(activity, args, url, itemId)
        ) { t1, t2 ->
            ShortenURLMultipleLinkResponse(
                t1.result,
                t2.result
            )
        }
    }

    /**
     * Fetches a static file, passing the stored ETag and Last-Modified values, and rejects
     * responses that lack the server's marker headers.
     */
    fun fetchFileWithEtag(
        fileName: String,
        storedETag: String?,
        storedLastModified: String?
    ): Observable<retrofit2.Response<ResponseBody>> {
        // The Call is created on the calling thread; it is executed synchronously on IO inside
        // map, so HTTP error statuses arrive as a Response rather than as an error.
        return Observable.just(getClient().getStaticFile(fileName, storedETag, storedLastModified, null as String?, null as String?))
            .subscribeOnIo()
            .map { call -> call.execute() }
            .doOnNext { t ->
                if (t.headers().names().contains("X-Flipboard-Server") || t.headers().names().contains("x-amz-meta-flipboard")) {
                    return@doOnNext
                }
                throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
            }
    }

    /**
     * Likes or unlikes an item optimistically. On success it logs a usage event, records an ad
     * metric for likes on ads, and adjusts the user's local like count.
     */
    fun likeItem(
        contentItem: FeedItem,
        itemForLikes: FeedItem,
        section: Section,
        flipboardSocialId: String,
        shouldLike: Boolean,
        navFrom: String,
        isPromotedItem: Boolean,
        filter: UsageEvent.Filter?
    ): Observable<FlapObjectResult<Any>> {
        // The flag is set before the request so the UI can update at once; doOnError below
        // restores it if the request or the success check fails.
        itemForLikes.isLiked = shouldLike
        return (if (shouldLike) getClient().likeItem(flipboardSocialId) else getClient().unlikeItem(flipboardSocialId)).map { @Suppress("UNCHECKED_CAST") (it as FlapObjectResult<Any>) }
            .subscribeOnIo()
            .doOnNext { t ->
                if (!t.success || t.code != 200) {
                    throw IOException(t.errormessage)
                }

                val action = if (shouldLike) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike
                val usageEvent = UsageEvents.createItemEvent(UsageEvent.EventCategory.item, action, section, contentItem, itemForLikes.service)
                // For section items the section's remote id is recorded as the method.
                if (contentItem.isSection) {
                    usageEvent.set(UsageEvent.CommonEventData.method, contentItem.section?.remoteid)
                }
                // The promoted flag is only recorded on likes, never on unlikes.
                if (shouldLike && isPromotedItem) {
                    usageEvent.set(UsageEvent.CommonEventData.promoted, true)
                }
                usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
                if (filter != null) {
                    usageEvent.set(UsageEvent.CommonEventData.filter, filter)
                }
                usageEvent.submit(true)
                val values = contentItem.adMetricValues
                // Ad metrics are logged only for likes on items that carry ad metric values.
                if (shouldLike && values != null) {
                    AdManager.logBasicAdMetric(values.like, contentItem.flintAd, true, false)
                }
                FlipboardManager.instance.currentUser().adjustLocalLikeCount(shouldLike)
            }
            .doOnError {
                itemForLikes.isLiked = !shouldLike
            }
    }

    /**
     * Reports a comment. The report is filed under the item's own reporting section when it has
     * one, otherwise under the section being viewed.
     */
    fun flagComment(
        section: Section,
        item: FeedItem,
        commentId: String,
        commentAuthorId: String,
        type: String
    ): Observable<FlipboardBaseResponse> {
        val reportingSectionId = item.sectionIdToReportWhenFlagged ?: section.sectionId

        return getClient().flagItem(
            item.feedItemSocialId, reportingSectionId, item.sourceURL,
            type, commentId, commentAuthorId
        ).subscribeOnIo()
    }

    fun fetchBoards(): Observable<BoardsResponse> = getBoardsFeed()

    /**
     * Emits the server's board list and, as a side effect, creates or updates a local Section for
     * each valid board with its root topic. No scheduler is applied here, so the request runs on
     * the thread that subscribes.
     */
    fun getBoardsFeed(): Observable<BoardsResponse> {
        return getClient().getAllBoards()
            .doOnNext { response ->
                for (tocSection in response.results) {
                    // A board needs both a remote id and a board id to be mapped; any other entry
                    // is reported with its JSON and skipped.
                    if (tocSection.remoteid.isNotEmpty() && !tocSection.boardId.isNullOrEmpty()) {
                        val section = FlipboardManager.instance.currentUser().getOrCreateSection(
                            tocSection.remoteid,
                            tocSection.feedType,
                            tocSection.title,
                            tocSection.service,
                            null,
                            false
                        )
                        val metadata = section.meta
                        val rootTopic = tocSection.rootTopic
                        // Boards without a root topic get this fixed placeholder, so the metadata
                        // is always set after a save.
                        metadata.rootTopic = rootTopic?.remoteid ?: "no_root_topic-bag_board"
                        section.save()
                    } else {
                        val exception = IllegalStateException("board remoteid or boardId should not be null or empty")
                        CrashReporter.recordException(exception, JsonUtil.toJson(tocSection))
                    }
                }
            }
    }

    /**
     * Loads an image scaled to fit maxDimension, reserves an upload URL, encodes it as JPEG and
     * uploads it. It emits the uploaded URL together with the bitmap.
     */
    fun loadBitmapImage(context: Context, imageUri: Uri, maxDimension: Int): Observable<Pair<String, Bitmap>> {
        return ImageManager.with(context)
            .load(imageUri.toString())
            .asBitmap(maxDimension, maxDimension)
            .observeOnIo()
            .flatMap { bitmap ->
                getClient().reserveUrl().map { t ->
                    if (!t.success) {
                        // A failed reservation stops the chain with the server's message, before
                        // any encoding or upload happens.
                        throw RuntimeException(t.errormessage)
                    }
                    Pair(t.result, bitmap)
                }
            }
            .observeOnComputation()
            .map { (url, bmp) ->
                val baos = ByteArrayOutputStream()
                // Encoding runs on the computation scheduler at JPEG quality 100; the bitmap is
                // carried along so its width and height can go with the upload.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                Triple(url, bmp, baos.toByteArray())
            }
            .observeOnIo()
            .flatMap { (url, bitmap, bitmapByteArray) ->
                val body = bitmapByteArray.toRequestBody("image/jpeg".toMediaType())
                getClient()
                    .getImageUrl(
                        bitmap.width,
                        bitmap.height, url, body
                    )
                    .map { t ->
                        val uploadedUrl = t.result ?: throw RuntimeException(t.errormessage)
                        Pair(uploadedUrl, bitmap)
                    }
            }
    }

    /**
     * Uploads a local image file as-is, sending its pixel size and name; it emits the server
     * result without checking its success flag.
     */
    fun uploadImage(imageToUpload: ImageToUpload): Observable<FlapObjectResult<String>> {
        return Observable.just(imageToUpload)
            .subscribeOnIo()
            .flatMap { p ->
                val imageFile = File(p.path)
                val imagePath = imageFile.absolutePath
                val options = BitmapFactory.Options()
                // Only the header is read, so no pixels are allocated. When the file cannot be
                // decoded, outWidth and outHeight stay non-positive and the check below rejects
                // it.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(imagePath, options)
                val width = options.outWidth
                val height = options.outHeight
                if (!imageFile.exists() || width <= 0 || height <= 0) {
                    throw IllegalArgumentException(
                        "Image file was invalid: exists=" +
                                imageFile.exists() + ", size = " + width + " x " + height
                    )
                }
                // Files whose MIME type cannot be determined are sent as image/jpeg.
                val mimeType = WebUtils.mimeType(imageFile) ?: "image/jpeg"
                getClient().getImageUrl(
                    width,
                    height,
                    p.name,
                    imageFile.asRequestBody(mimeType.toMediaType())
                )
            }
    }

    /**
     * Alias of fetchBoardInfo.
     */
    fun getBoardsForSection(section: Section): Observable<BoardsResponse> = fetchBoardInfo(section)

    /**
     * Fetches one board and stores its root topic on the given section, using the same placeholder
     * as getBoardsFeed when there is none.
     */
    fun fetchBoardInfo(section: Section): Observable<BoardsResponse> {
        return getClient().getBoards(section.boardId).doOnNext { response ->
            val metadata = section.meta
            // first throws NoSuchElementException if the response has no results, which turns into
            // an error before the section is saved.
            val rootTopic = response.results.first().rootTopic
            metadata.rootTopic = rootTopic?.remoteid ?: "no_root_topic-bag_board"
            section.save()
        }
    }

    // Adds the app, device and locale query parameters and the user agent to every request.
    private inner class HeaderInterceptor : Interceptor {
        /**
         * Query parameters are added on top of those already present. locale and lang are only
         * filled in when the caller did not set them; the others are always appended.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()
            val originalHttpUrl = originalRequest.url
            val appTypeString = if (FlipboardManager.instance.isBriefingPlus()) "briefingplus" else "flipboard"
            val urlBuilder = originalHttpUrl.newBuilder()
                .addQueryParameter("ver", getVersion())
                .addQueryParameter("device", getDevice())

            if (originalHttpUrl.queryParameter("locale") == null) {
                urlBuilder.addQueryParameter("locale", LocaleOverride.getCurrentLocale())
            }

            if (originalHttpUrl.queryParameter("lang") == null) {
                urlBuilder.addQueryParameter("lang", Locale.getDefault().language)
            }
            // For example, a screen diagonal of 5.96 inches is sent as screensize=6.0, and
            // Briefing Plus builds send app=briefingplus.
            urlBuilder.addQueryParameter("locale_cg", ContentGuideManager.contentGuideLocale)
                .addQueryParameter("screensize", MessageFormatter.format("%.1f", FlipboardManager.instance.screenDiagonalInches()))
                .addQueryParameter("app", appTypeString)

            if (ExperimentNgl.isEnabled) {
                urlBuilder.addQueryParameter("variant", "ngl")
            }

            val newHttpUrl = urlBuilder.build()

            val requestBuilder = chain.request().newBuilder()
                .url(newHttpUrl)
            // The WebView default user agent is looked up on every request. When it is null the
            // request keeps whatever User-Agent it already had.
            val defaultUserAgent: String? = WebSettings.getDefaultUserAgent(FlipboardManager.instance.appContext)
            if (defaultUserAgent != null) {
                val userAgent = ShareUtils.buildUserAgent(defaultUserAgent)
                requestBuilder.header("User-Agent", userAgent)
            }
            return chain.proceed(requestBuilder.build())
        }
    }

    // Peeks into each response to see whether the server asked for the user to be reset.
    private val resetUserInterceptor = Interceptor { chain ->
        val originalResponse = chain.proceed(chain.request())
        if (originalResponse.body != null) {
            try {
                // Any failure in the check, such as a non-JSON or truncated body, is ignored, and
                // the response is returned normally.
                resetUserCheck(originalResponse.peekBody(5000L))
            } catch (e: Exception) {
            }
        }
        originalResponse
    }

    private fun resetUserCheck(responseBody: ResponseBody) {
        // Only the first parsed object is examined. A reset happens only when that object exists
        // and has its reset flag set.
        JsonUtil.fromJsonStreamingGson(responseBody.byteStream(), ResetUserResponse::class.java).run {
            if (hasNext() && next().isResetUser) {
                FlipboardManager.instance.resetUser()
            }
            close()
        }
    }
}
