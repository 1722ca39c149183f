package flipboard.service

import app.usage.UsageEvents
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.collection.ArrayMap
import dialogs.GeneralDialogFragment
import experiments.ExperimentNgl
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
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.ShortenURLMultipleLinkResponse
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.toolbox.usage.UsageEvent
import helpers.AndroidUtil
import app.android.util.MessageFormatter
import app.android.util.WebUtils
import helpers.hasElements
import app.android.util.observeOnComputation
import app.android.util.observeOnIo
import app.android.util.observeOnMainThread
import app.android.util.subscribeOnComputation
import app.android.util.subscribeOnIo
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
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
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import streams.IterableFlattener
import util.ErrorReporter
import app.ads2.ImageManager
import util.ImageToUpload
import app.ads2.ShareUtils

class FlipboardServiceClient {
    private val device = lazy { Build.DEVICE }
    private val model = lazy { Build.MODEL }
    private val version = lazy { BuildConfig.VERSION_NAME }
    private val headerInterceptor = HeaderInterceptor()
    private val retryInterceptor = ParamsInterceptor()
    private val httpClient = lazy {
        val builder = FlipboardManager.instance.networkManager().getHttpClient().newBuilder()
        builder.addInterceptor(headerInterceptor)
        builder.addInterceptor(retryInterceptor)
        builder.build()
    }
    private val client = lazy {
        val builder = FlipboardManager.instance.networkManager().getHttpClient().newBuilder()
        builder.addInterceptor(headerInterceptor)
        builder.addInterceptor(retryInterceptor)
        if (RemoteConfig.getSettings().EnableResetUserInterceptor) {
            builder.addInterceptor(resetUserInterceptor)
        }
        createRetrofitBuilder(builder.build())
            .build()
            .create(FlipboardApi::class.java)
    }

    fun getClient(): FlipboardApi {
        return this.client.value
    }

    fun getDevice(): String {
        return this.device.value
    }

    fun getModel(): String {
        return this.model.value
    }

    fun getVersion(): String {
        return this.version.value
    }

    fun getHttpClient(): OkHttpClient {
        return this.httpClient.value
    }

    private fun createRetrofitBuilder(client: OkHttpClient): Retrofit.Builder {
        val builder = Retrofit.Builder()
        builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        builder.client(client)
        var baseUrl = BaseUrlOverride.getBaseUrl()
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/"
        }
        builder.baseUrl(baseUrl)
        builder.addConverterFactory(GsonConverterFactory.create(JsonUtil.getGson()))
        return builder
    }

    fun fetchCommunities(): Observable<List<Magazine>> {
        val user = FlipboardManager.instance.currentUser()
        val observable: Observable<List<Magazine>>
        if (!user.isLocalOnly()) {
            val magsObs = FlipboardManager.instance.apiClient().getClient().communityGroups(user.uid)
            observable = magsObs.subscribeOnIo().map { result -> result.communities ?: emptyList() }
        } else {
            observable = Observable.just(emptyList())
        }
        return observable
    }

    fun fetchUserComms(userCommsId: String): Observable<UserCommsItem> {
        return getClient().getUserCommsById(userCommsId)
            .subscribeOnIo()
            .map { response ->
                response.results
                    .filter { it.isValid() }
                    .first { it.id == userCommsId }
            }
            .doOnError { ErrorReporter.reportToServer(it) }
    }

    fun fetchForYouRecommendations(topicCount: Int, magazineCount: Int): Observable<FeedItemStream> {
        return getClient().getForYouRecommendations(
            "auth/flipboard/maestra" +
                    "/PersonalizeForYouRec:" +
                    "magazineMoreFollow.limit=" + magazineCount + ":" +
                    "topicMoreFollow.limit=" + topicCount,
        )
    }

    fun fetchRelatedStories(item: FeedItem, delayer: Observable<*>): Observable<FeedItem> {
        val moreStoriesSectionLink = item.getMoreStoriesSectionLink() ?: return Observable.empty()
        return getClient().getRelatedStories(
            moreStoriesSectionLink.remoteid,
        )
            .subscribeOnIo()
            .flatMap { body ->
                Observable.fromIterable(
                    JsonStreamAdapter.toList(JsonUtil.fromJsonStreaming(body.byteStream(), FeedItem::class.java))
                )
            }
            .filter { relatedStoriesItem ->
                relatedStoriesItem.isGroup() && relatedStoriesItem.getItems().hasElements()
            }
            .flatMap { relatedStoriesItem ->
                delayer.map<FeedItem> { relatedStoriesItem }
            }
    }

    fun fetchCommentary(vararg items: FeedItem): Single<List<CommentaryResult.Item>> {
        if (items.isEmpty()) {
            return Single.just(emptyList())
        }
        val socialIdMap = ArrayMap<String, FeedItem>()
        val ids = ArrayList<String>()
        for (it in items) {
            val itemActivityId = it.getItemActivityId()
            if (itemActivityId != null) {
                socialIdMap[itemActivityId] = it
                ids.add(itemActivityId)
            }
            val crossPosts = it.getCrossPosts()
            if (crossPosts == null) continue
            for (item2 in crossPosts) {
                val crosspost = item2.getItemActivityId() ?: continue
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

    fun lengthenUrl(url: String): Observable<LengthenURLResponse> {
        return getClient().lengthenURL(url)
            .subscribeOnIo()
            .timeout(10, TimeUnit.SECONDS)
            .doOnError { t ->
                if (t is TimeoutException) ErrorReporter.reportToServer(t)
            }
    }

    fun updateUserState(newState: UserState): Observable<UserState> {
        return Observable.just(newState)
            .subscribeOnComputation()
            .flatMap { state ->
                val mediaType = "application/x-www-form-urlencoded;charset=UTF-8".toMediaType()
                val body = ("data=" + WebUtils.urlEncodeQuietly(JsonUtil.toJson(state.state.data)))
                    .toByteArray()
                    .toRequestBody(mediaType)
                val updates = BoardsHandler(body)
                getClient().updateUserState(state.userid, state.revision, updates).subscribeOn(Schedulers.io())
            }
    }

    fun searchSectionsWithCount(searchQuery: String, resultCount: Int): Observable<List<SearchResultCategory>> {
        return getClient().sectionSearch(searchQuery, resultCount)
            .subscribeOnIo()
            .map { searchResultStream ->
                searchResultStream.stream.filter {
                    it.category == SearchResultItem.FEED_TYPE_TOPIC || it.category == SearchResultItem.FEED_TYPE_MAGAZINE
                }
            }
    }

    fun searchSections(searchQuery: String): Observable<List<SearchResultCategory>> {
        return getClient().sectionSearch(searchQuery, null as Int?)
            .subscribeOnIo()
            .map { stream -> stream.stream?.filter { it.searchResultItems.hasElements() } }
    }

    fun searchSectionsByType(searchQuery: String, searchType: String): Observable<SectionSearchResponse> {
        return getClient().sectionSearchByType(searchQuery, searchType)
            .subscribeOnIo()
            .map { body ->
                JsonStreamAdapter.toList(JsonUtil.fromJsonStreaming(body.byteStream(), SectionSearchResponse::class.java))
            }
            .flatMap(IterableFlattener())
            .filter { response ->
                response?.searchResultItems != null && response.searchResultItems.isNotEmpty()
            }
    }

    fun searchSectionsSeeMore(searchQuery: String, searchType: String): Observable<List<SearchResultCategory>> {
        return getClient().sectionSearchSeeMore(searchQuery, searchType)
            .subscribeOnIo()
            .map { stream -> stream.stream?.filter { !it.searchResultItems.isNullOrEmpty() } }
    }

    fun fullSearchItems(searchQuery: String): Single<List<SearchResultItem>> {
        return getClient().sectionFullSearch(searchQuery)
            .subscribeOnIo()
            .map { body ->
                JsonStreamAdapter.toList(JsonUtil.fromJsonStreaming(body.byteStream(), SearchResultItem::class.java))
            }
            .flatMap(IterableFlattener())
            .filter { searchResultItem ->
                !searchResultItem?.categoryList.isNullOrBlank() && !searchResultItem?.categoryTitle.isNullOrBlank()
            }
            .toList()
    }

    fun shortenSection(
        activity: FlipboardActivity,
        sectionId: String,
        title: String?,
        imageUrl: String?,
        invite: Boolean,
        rootTopicId: String?
    ): Observable<Pair<String, String>> {
        val userState = if (invite) "inviteToContribute" else null
        return getClient().shortenSection(sectionId, title, imageUrl, userState, rootTopicId)
            .subscribeOnIo()
            .map { response ->
                if (!response.success) {
                    throw RuntimeException(response.errormessage)
                }
                Pair(response.result, response.permalink)
            }
            .observeOnMainThread()
            .doOnError {
                val dialog = GeneralDialogFragment()
                dialog.setTitleResource(Strings.errorTitle)
                dialog.setMessageResource(Strings.errorMessage)
                dialog.show(activity.supportFragmentManager, "error")
            }
            .compose(activity.lifecycleProvider().bindToLifecycle())
    }

    fun shortenUrlBlocking(url: String): String {
        return getClient().shortenURL(url, null).blockingFirst().result
    }

    fun shortenUrl(activity: FlipboardActivity, args: Bundle?, url: String, itemId: String?): Observable<ShortenURLResponse> {
        return getClient()
            .shortenURL(url, itemId)
            .subscribeOnIo()
            .timeout(10, TimeUnit.SECONDS)
            .doOnError { t ->
                if (t is TimeoutException) ErrorReporter.reportToServer(t)
            }
            .doOnNext { item ->
                if (item.success && args != null) {
                    args.putString("flipboard.extra.reference.link", item.result)
                }
            }
            .observeOnMainThread()
            .compose(activity.lifecycleProvider().bindToLifecycle())
    }

    fun shortenUrlBothLinks(
        activity: FlipboardActivity,
        args: Bundle?,
        url: String,
        itemId: String?
    ): Observable<ShortenURLMultipleLinkResponse> {
        return Observable.zip(
            shortenUrl(activity, args, url, null),
            shortenUrl(activity, args, url, itemId)
        ) { t1, t2 ->
            ShortenURLMultipleLinkResponse(
                t1.result,
                t2.result
            )
        }
    }

    fun fetchFileWithEtag(
        fileName: String,
        storedETag: String?,
        storedLastModified: String?
    ): Observable<retrofit2.Response<ResponseBody>> {
        return Observable.just(getClient().checkFileWithEtag(fileName, storedETag, storedLastModified, null as String?, null as String?))
            .subscribeOnIo()
            .map { call -> call.execute() }
            .doOnNext { t ->
                if (t.headers().names().contains("X-Flipboard-Server") || t.headers().names().contains("x-amz-meta-flipboard")) {
                    return@doOnNext
                }
                throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
            }
    }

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
        itemForLikes.setLiked(shouldLike)
        return (if (shouldLike) getClient().like(flipboardSocialId) else getClient().unlikeItem(flipboardSocialId))
            .subscribeOnIo()
            .doOnNext { t ->
                if (!t.success || t.code != 200) {
                    throw IOException(t.errormessage)
                }

                val action = if (shouldLike) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike
                val usageEvent = UsageEvents.itemEnter(UsageEvent.EventCategory.item, action, section, contentItem, itemForLikes.getService())
                if (contentItem.isSection) {
                    usageEvent.set(UsageEvent.CommonEventData.method, contentItem.getSection()?.remoteid)
                }
                if (shouldLike && isPromotedItem) {
                    usageEvent.set(UsageEvent.CommonEventData.promoted, true)
                }
                usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
                if (filter != null) {
                    usageEvent.set(UsageEvent.CommonEventData.filter, filter)
                }
                usageEvent.submit(true)
                val values = contentItem.getAdMetricValues()
                if (shouldLike && values != null) {
                    AdManager.logBasicAdMetric(values.like, contentItem.getFlintAd(), true, false)
                }
                FlipboardManager.instance.currentUser().onLikeChanged(shouldLike)
            }
            .doOnError {
                itemForLikes.setLiked(!shouldLike)
            }
    }

    fun flagComment(
        section: Section,
        item: FeedItem,
        commentId: String,
        commentAuthorId: String,
        type: String
    ): Observable<FlipboardBaseResponse> {
        val reportingSectionId = item.getSectionIdToReportWhenFlagged() ?: section.sectionId()

        return getClient().flagComment(
            item.getFeedItemSocialId(), reportingSectionId, item.getSourceURL(),
            type, commentId, commentAuthorId
        ).subscribeOnIo()
    }

    fun getBoardsFeed(): Observable<BoardsResponse> {
        return getClient().allBoards()
            .doOnNext { response ->
                for (tocSection in response.results) {
                    if (tocSection.remoteid.isNotEmpty() && !tocSection.boardId.isNullOrEmpty()) {
                        val section = FlipboardManager.instance.currentUser().getOrCreateSection(
                            tocSection.remoteid,
                            tocSection.feedType,
                            tocSection.title,
                            tocSection.service,
                            null,
                            false
                        )
                        val metadata = section.meta()
                        val rootTopic = tocSection.rootTopic
                        metadata.setRootTopic(rootTopic?.remoteid ?: "no_root_topic-bag_board")
                        section.saveChanges()
                    } else {
                        val exception = IllegalStateException("board remoteid or boardId should not be null or empty")
                        ErrorReporter.report(exception, JsonUtil.toJson(tocSection))
                    }
                }
            }
    }

    fun loadBitmapImage(context: Context, imageUri: Uri, maxDimension: Int): Observable<Pair<String, Bitmap>> {
        return ImageManager.with(context)
            .load(imageUri.toString())
            .override(maxDimension, maxDimension)
            .observeOnIo()
            .flatMap { bitmap ->
                getClient().requestUploadUrl().map { t ->
                    if (!t.success) {
                        throw RuntimeException(t.errormessage)
                    }
                    Pair(t.result, bitmap)
                }
            }
            .observeOnComputation()
            .map { (url, bmp) ->
                val baos = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                Triple(url, bmp, baos.toByteArray())
            }
            .observeOnIo()
            .flatMap { (url, bitmap, bitmapByteArray) ->
                val body = bitmapByteArray.toRequestBody("image/jpeg".toMediaType())
                getClient()
                    .uploadImage(
                        bitmap.width,
                        bitmap.height, url, body
                    )
                    .map { t ->
                        val uploadedUrl = t.result ?: throw RuntimeException(t.errormessage)
                        Pair(uploadedUrl, bitmap)
                    }
            }
    }

    fun uploadImage(imageToUpload: ImageToUpload): Observable<FlapObjectResult<String>> {
        return Observable.just(imageToUpload)
            .subscribeOnIo()
            .flatMap { p ->
                val imageFile = File(p.path)
                val imagePath = imageFile.absolutePath
                val options = BitmapFactory.Options()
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
                val mimeType = WebUtils.mimeType(imageFile) ?: "image/jpeg"
                getClient().uploadImage(
                    width,
                    height,
                    p.name,
                    imageFile.asRequestBody(mimeType.toMediaType())
                )
            }
    }

    fun fetchBoardInfo(section: Section): Observable<BoardsResponse> {
        return getClient().getBoardInfo(section.boardId()).doOnNext { response ->
            val metadata = section.meta()
            val rootTopic = response.results.first().rootTopic
            metadata.setRootTopic(rootTopic?.remoteid ?: "no_root_topic-bag_board")
            section.saveChanges()
        }
    }

    // Adds the app, device and locale query parameters and the user agent to every request.
    private inner class HeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()
            val originalHttpUrl = originalRequest.url
            val appTypeString = if (FlipboardManager.instance.isBriefingPlus()) "briefingplus" else "flipboard"
            val urlBuilder = originalHttpUrl.newBuilder()
                .addQueryParameter("ver", getVersion())
                .addQueryParameter("device", getDevice())

            if (originalHttpUrl.queryParameter("locale") == null) {
                urlBuilder.addQueryParameter("locale", LocaleOverride.getLocale())
            }

            if (originalHttpUrl.queryParameter("lang") == null) {
                urlBuilder.addQueryParameter("lang", Locale.getDefault().language)
            }
            urlBuilder.addQueryParameter("locale_cg", ContentGuideManager.getContentGuideLocale())
                .addQueryParameter("screensize", MessageFormatter.format("%.1f", FlipboardManager.instance.screenDiagonalInches()))
                .addQueryParameter("app", appTypeString)

            if (ExperimentNgl.isEnabled()) {
                urlBuilder.addQueryParameter("variant", "ngl")
            }

            val newHttpUrl = urlBuilder.build()

            val requestBuilder = chain.request().newBuilder()
                .url(newHttpUrl)
            val defaultUserAgent = AndroidUtil.getUserAgents(FlipboardManager.instance.getAppContext()).first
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
                resetUserCheck(originalResponse.peekBody(5000L))
            } catch (e: Exception) {
            }
        }
        originalResponse
    }

    private fun resetUserCheck(responseBody: ResponseBody) {
        JsonUtil.fromJsonStreamingGson(responseBody.byteStream(), ResetUserResponse::class.java).run {
            if (hasNext() && next().isResetUser) {
                FlipboardManager.instance.resetUser()
            }
            close()
        }
    }
}
